/*
 * Starts one coroutine at the running phase that opens the first-screen gate at the startup idle
 * deadline unless it is already open; stopping cancels that coroutine.
 */
package com.yy.myuko.application.rdic

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.StartupIdle
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicFirstScreenGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * RDIC 首屏闸的兜底：首页内容响应时闸门自行打开；首页迟迟不响应时，到启动 idle 截止时间
 * （[StartupIdle.idleDeadlineMs]）也打开，让首屏之后的请求不被一直压住。
 */
class RdicFirstScreenGateExtender : KoinLifecycleExtender {
    /**
     * Scope owned by this extender: created in doRunning, cancelled and cleared in doStopping.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val s = CoroutineScope(SupervisorJob() + StartupDispatchers.Default)
        scope = s
        s.launch {
            val gate = StartupIdle.gate()
            if (gate.isOpen()) return@launch
            // Sleeps only for the time that is left. With a 3000 ms deadline and 1200 ms since
            // start, it waits 1800 ms; a deadline already passed gives zero, so the gate opens at
            // once.
            delay((StartupIdle.idleDeadlineMs() - StartupIdle.sinceStartMs()).coerceAtLeast(0L))
            gate.open("startup_deadline")
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }
}
