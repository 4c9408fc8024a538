/*
 * Warms up AddressingClientSlot from the root Koin scope on a background IO coroutine once the
 * lifecycle reaches running, and cancels that coroutine on stopping. doRunning creates the scope
 * and stores it in the field that doStopping later cancels and clears.
 */
package com.yy.myuko.application.garlenex

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.AddressingClientSlot
import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 启动阶段预热寻址：在后台从根作用域取 [AddressingClientSlot]，让其提前初始化。
 *
 * 失败静默，只记一条告警日志，不影响业务。
 */
class AddressingPrewarmExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val sc = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = sc
        sc.launch {
            // runCatching stops lookup exceptions from escaping, so only the exception's class
            // name is logged; a null result is silently ignored.
            runCatching { context.koin.scopeRegistry.rootScope.getOrNull<AddressingClientSlot>() }
                .onFailure { Logger.w { "addressing_prewarm failed: ${it::class.simpleName}" } }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // The null check makes stopping do nothing if doRunning never ran or stopping already ran.
        scope?.cancel()
        scope = null
    }

    private companion object {
        internal val Logger = logger("AddressingPrewarm")
    }
}
