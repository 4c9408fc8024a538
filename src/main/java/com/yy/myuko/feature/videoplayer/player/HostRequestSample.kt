package com.yy.myuko.feature.videoplayer.player

/** One finished or failed request of the playing source, for the network diagnostics. */
internal data class HostRequestSample(
    val host: String?,
    val bytes: Long,
    val durationMs: Long,
    val ttfbMs: Long?,
    val failed: Boolean,
)
