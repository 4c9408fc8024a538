package com.yy.myuko.feature.videoplayer.player

/**
 * One slow block, identified by [key] with its [start] and [end].
 */
data class SlowBlockMark(val key: String, val start: Long, val end: Long)
