/*
 * Immutable counts of frame outcomes plus a long-interval tally and the maximum interval.
 */
package com.garlenex.player

data class PlaybackJank(
    val rendered: Long,
    val droppedLate: Long,
    val coalesced: Long,
    val catchUp: Long,
    val intervalsOver50ms: Long,
    val maxIntervalMs: Long
)
