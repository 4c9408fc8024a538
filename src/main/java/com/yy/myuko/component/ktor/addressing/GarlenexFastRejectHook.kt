/*
 * Holds the process-wide fast-reject downgrade decision and pushes it to the native switch through
 * a RealProbeNativeSync. Both entry points are synchronized on the object, so a set and a resync
 * never interleave.
 */
package com.yy.myuko.component.ktor.addressing

import android.util.Log

/**
 * 快速失败降级开关的进程内决策态，经 [RealProbeNativeSync] 同步到
 * [GarlenexSessionNativeLib.nativeSetFastRejectDowngrade]。
 */
object GarlenexFastRejectHook {
    /**
     * The fourth argument is the native library's loaded check; call resync once the library
     * loads.
     */
    private val sync = RealProbeNativeSync(
        call = { enabled -> GarlenexSessionNativeLib.nativeSetFastRejectDowngrade(enabled) },
        log = { line -> runCatching { Log.i("ZQ-FASTREJECT", line) } },
        label = "fast_reject",
        GarlenexSessionNativeLib::isLoaded
    )

    /** 原生库加载后重新对齐原生开关。 */
    @Synchronized
    fun resync(): Boolean = sync.resync("lib_loaded")

    /** 设置快速失败降级决策并同步到原生开关。 */
    @Synchronized
    fun set(enabled: Boolean): Boolean = sync.set(enabled, "decision")
}
