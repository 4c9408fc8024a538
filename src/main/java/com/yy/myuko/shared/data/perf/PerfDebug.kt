package com.yy.myuko.shared.data.perf

import com.yy.myuko.core.system.device.DeviceTier

/**
 * Debug overrides of the performance switches. Outside debug tooling none is set: every "off"
 * switch reads false, every override null, and the AWebP first-frame timeout its default.
 */
object PerfDebug {
    fun coldStartOff(): Boolean = false
    fun animOff(): Boolean = false
    fun waveDrawOff(): Boolean = false
    fun waveLowFpsOff(): Boolean = false
    fun danmakuIdleOff(): Boolean = false
    fun imgCacheOff(): Boolean = false
    fun awebpRetainOff(): Boolean = false
    fun awebpFfTimeoutMs(): Long = 2000L
    fun tierOverride(): DeviceTier? = null
    fun sampleOverride(): Boolean? = null
    fun adBackoffDebug(): Boolean? = null
}
