package com.yy.myuko.feature.videoplayer.data

/**
 * Buffered length of one HLS segment in milliseconds, and whether it is done.
 *
 * Arguments go durationMs then done; equal durations with different done flags stay unequal.
 */
data class HlsBufferSegment(
    val durationMs: Long,
    val done: Boolean,
)
