/*
 * Holds the next queue episode and a remaining-seconds count for a countdown.
 */
package com.yy.myuko.shared.domain.cast

data class CastAutoPlayCountdown(
    val nextEpisode: CastQueueEpisode,
    val remainingSeconds: Int,
)
