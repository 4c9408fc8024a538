package com.yy.myuko.shared.presentation.screen.episode.danmaku

/**
 * Debug override of the longest video whose danmaku load whole (not in segments); 0 (the default)
 * leaves the segment length as the bound.
 */
object DanmakuWholeMaxDebug {
    @Volatile
    var overrideMillis: Long = 0L

    fun wholeMaxMillis(): Long = overrideMillis.coerceAtLeast(0L)
}
