/*
 * Pairs the cast queue, updated with line and quality, with its media.
 */
package com.yy.myuko.shared.domain.cast.usecase

import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue

data class ResolvedCastQueueMedia(
    val queue: CastPlaybackQueue,
    val media: CastMedia,
)
