/*
 * Keeps the native real-probe flag in step with the current setting through one
 * RealProbeNativeSync. resync pushes it after the library loads, set applies a new decision, and
 * @Synchronized serializes both.
 */
package com.yy.myuko.component.ktor.addressing

import android.util.Log

/**
 * real probe native flag 同步器。native lib 加载后调用 [resync]，把当前设置补进 native。
 */
object GarlenexRealProbeHook {
    private val sync = RealProbeNativeSync(
        call = { enabled -> GarlenexSessionNativeLib.nativeSetRealProbeEnabled(enabled) },
        log = { line -> runCatching { Log.i("ZQ-PROBE", line) } },
        libReady = ::isGarlenexLoaded,
    )

    @Synchronized
    fun resync(): Boolean = sync.resync(reason = "lib_loaded")

    @Synchronized
    fun set(enabled: Boolean): Boolean = sync.set(enabled, reason = "decision")
}
