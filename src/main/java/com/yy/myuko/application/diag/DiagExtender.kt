/*
 * Runs diagnostics on a background scope owned for one running phase. doRunning builds a fresh
 * scope and hands it, with Koin, to runDiag. doStopping cancels that scope, which also cancels
 * every coroutine launched in it.
 */
package com.yy.myuko.application.diag

import co.touchlab.kermit.Logger
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** 诊断：doRunning 时在自有后台作用域里启动 [runDiag]，doStopping 时取消该作用域。 */
class DiagExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // SupervisorJob keeps one failing child from cancelling its siblings.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = s
        runDiag(context.koin, s)
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }

    internal companion object {
        val Log: Logger = logger("Diag")
    }
}
