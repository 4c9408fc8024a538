/*
 * Installs a main-Looper message printer once and logs every main-thread message that takes 32 ms
 * or more.
 */
package com.yy.myuko.application.perf

import android.os.Looper
import android.os.SystemClock
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

/** 性能日志（perf 采样、后台 trace）。 */
internal val perfLog: Logger = logger("Perf")

/**
 * 后台 trace：在主线程 Looper 上挂消息打印器，记下单条耗时 ≥ [SLOW_MS] 的主线程消息。挂上后
 * [hooked] 为 true，冷启动探针结束时便不摘掉它。
 */
object BgTraceHook {
    private const val SLOW_MS = 32L

    @Volatile
    var hooked: Boolean = false
        private set

    private var begin = 0L

    fun install() {
        if (hooked) return
        hooked = true
        Looper.getMainLooper().setMessageLogging { line ->
            val now = SystemClock.uptimeMillis()
            // The printer gets one line before and one after each message. The start line stamps
            // begin, and the next line measures: for example, 50 − 10 = 40 ms is logged because 40
            // ≥ 32.
            if (line.startsWith(">>>>> Dispatching")) {
                begin = now
            } else if (begin != 0L) {
                val cost = now - begin
                begin = 0L
                if (cost >= SLOW_MS) perfLog.i { "event=bg_main_slow cost_ms=$cost" }
            }
        }
    }
}
