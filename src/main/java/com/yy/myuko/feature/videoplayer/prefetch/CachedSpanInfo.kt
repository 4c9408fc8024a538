/*
 * Immutable record of a span's key, position, length and last-touch time.
 */
package com.yy.myuko.feature.videoplayer.prefetch

data class CachedSpanInfo(
    val key: String,
    private val position: Long,
    val length: Long,
    val lastTouchMs: Long,
)
