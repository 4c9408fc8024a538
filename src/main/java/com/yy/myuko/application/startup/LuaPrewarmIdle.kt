/*
 * Fixes the JVM class name of these top-level helpers, which LuaPrewarmExtender uses to wait for
 * idle and then run the prewarm.
 */
@file:JvmName("LuaPrewarmExtenderKt")

package com.yy.myuko.application.startup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.Koin

/**
 * 等待 Lua 预热所需的 idle 前置条件：先走 [awaitStartupIdle]；模式为 `high` 或 `off` 时，
 * 若 RDIC 首屏闸（[StartupIdle]）尚未打开，则在 [capMs] 的剩余时间内等待其打开。
 */
internal suspend fun awaitLuaPrewarmIdle(koin: Koin, capMs: Long = 6000L) {
    val mode = awaitStartupIdle("LuaPrewarm", koin, capMs)
    if (mode != "high" && mode != "off") return
    val idle = StartupIdle
    val rdicGate = idle.gate()
    if (rdicGate.isOpen()) return
    // Only the part of the cap not yet used since startup is spent waiting. With capMs 6000 and
    // sinceStartMs 4500 the wait is at most 1500 ms, and past 6000 ms there is no wait.
    val remaining = capMs - idle.sinceStartMs()
    if (remaining > 0) withTimeoutOrNull(remaining) { rdicGate.awaitOpen() }
}

/**
 * 「idle 前置 + prewarm + 静默降级」：先等 [awaitIdle] 完成再调用 [prewarm]；
 * 非取消异常只记日志，不向外传播。
 */
internal suspend fun runLuaPrewarmAfterIdle(
    koin: Koin,
    awaitIdle: suspend (Koin) -> Unit,
    prewarm: () -> Unit,
) {
    try {
        awaitIdle(koin)
        prewarm()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        startupLog.w(e) { "lua_prewarm_startup failed (fail-open)" }
    }
}
