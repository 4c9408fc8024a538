package com.yy.myuko.feature.danmaku.ui

import com.yy.myuko.feature.danmaku.api.PositionedDanmakuSpec

/**
 * A positioned danmaku on screen: [spec] played from the frame at [startFrameTimeNanos]. It shows
 * while its elapsed time is within 0..durationMillis (both ends inclusive, as in frameAt).
 */
data class PositionedDanmaku(
    val presentation: DanmakuPresentation,
    val spec: PositionedDanmakuSpec,
    val startFrameTimeNanos: Long,
) {
    /** Milliseconds left at the frame [frameTimeNanos]; negative once it has run out. */
    fun remainingMillis(frameTimeNanos: Long): Long =
        spec.durationMillis - (frameTimeNanos - startFrameTimeNanos) / 1_000_000L

    fun isExpired(frameTimeNanos: Long): Boolean = remainingMillis(frameTimeNanos) < 0L
}
