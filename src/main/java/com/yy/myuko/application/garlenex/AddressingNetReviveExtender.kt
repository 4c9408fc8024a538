/*
 * Runs runAddressingNetRevive in one coroutine on a fresh Default scope for each running phase.
 * Cancelling that scope on stopping ends the coroutine.
 */
package com.yy.myuko.application.garlenex

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 网络恢复时唤醒寻址：doRunning 时在自有作用域里跑 [runAddressingNetRevive]，doStopping 时取消。 */
class AddressingNetReviveExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // A new scope is built on every doRunning because a cancelled scope cannot start new work;
        // reusing it after stopping would launch nothing.
        scope = CoroutineScope(SupervisorJob() + StartupDispatchers.Default).also { s ->
            s.launch { runAddressingNetRevive(context) }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }

    internal companion object {
        val Logger = logger("AddressingNetRevive")
    }
}
