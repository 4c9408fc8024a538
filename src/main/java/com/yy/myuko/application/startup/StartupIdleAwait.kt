package com.yy.myuko.application.startup

import com.yy.myuko.core.system.device.DeviceTier
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/** 冷启动延后开关：Koin 属性 `startup.coldStartDefer` 为 "false" 时关闭，缺省打开。 */
internal object ColdStartDeferSwitch {
    suspend fun isEnabled(koin: Koin): Boolean = koin.getProperty("startup.coldStartDefer", "true") != "false"
}

/**
 * 等到冷启动 idle 再做 [name] 的工作，返回本次的模式：开关关闭为 "off"，高档设备不等待为 "high"，
 * 其余按设备档（"low"/"mid"）等到 [StartupIdle.idleDeadlineMs]（以 [capMs] 为基准）为止。
 */
suspend fun awaitStartupIdle(name: String, koin: Koin, capMs: Long = 6_000L): String {
    val idle = StartupIdle
    if (!idle.enabled(koin)) return "off"
    val tier = idle.tier()
    if (tier == DeviceTier.HIGH) return tier.logName
    while (true) {
        // The deadline moves once the activity is up and again once home is released.
        val remaining = idle.idleDeadlineMs(capMs) - idle.sinceStartMs()
        if (remaining <= 0) break
        withTimeoutOrNull(remaining) {
            when {
                !idle.activityUp() -> idle.awaitActivityUp()
                idle.homeReleasedAtMs() == null -> idle.awaitHomeReleased()
                else -> awaitCancellation()
            }
        }
    }
    val at = idle.noteIdleAt(idle.sinceStartMs())
    startupLog.i { "startup_idle name=$name mode=${tier.logName} idle_at_ms=$at" }
    return tier.logName
}

/** 等首页首帧放行（最多等到 idle 截止），再多等 [frames] 帧。 */
suspend fun awaitStartupPostFirstFrame(name: String, frames: Int) {
    val idle = StartupIdle
    val remaining = idle.idleDeadlineMs() - idle.sinceStartMs()
    if (remaining > 0) withTimeoutOrNull(remaining) { idle.awaitHomeReleased() }
    delay(FRAME_MS * frames)
    startupLog.d { "startup_post_first_frame name=$name frames=$frames" }
}

private const val FRAME_MS = 16L
