package com.yy.myuko.feature.videoplayer.player

/**
 * HLS 尾速截断（crawl-kill）的运行期可调参数，默认值即默认行为。
 */
internal data class HlsTrickleConfig(
    val enabled: Boolean = true,
    val reconnectEnabled: Boolean = true,
    val firstByteEnabled: Boolean = false,
    val firstByteMs: Long = 2500,
    val minLimitMs: Long = 8000,
    val limitFactor: Double = 2.0,
    val rateWindowMs: Long = 2000,
    val rateFactor: Double = 0.5,
    val checkIntervalMs: Long = 250,
    /** Warmed copies of segments are served from the gateway itself. */
    val forceLocal: Boolean = true,
    /** During a source renewal an upstream rejection goes back to the kernel at once, not as a failure. */
    val renewRejectFirst: Boolean = true,
)
