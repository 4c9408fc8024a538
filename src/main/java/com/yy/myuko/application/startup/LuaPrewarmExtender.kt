/*
 * Prewarms the Lua engine in a background coroutine during the running phase, after the awaitIdle
 * hook returns. The scope created in doRunning is the only state, and doStopping cancels it.
 */
package com.yy.myuko.application.startup

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.domain.playback.usecase.prewarmLuaEngineAtStartupIdle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.core.Koin

/**
 * Lua 引擎启动预热 extender。
 *
 * 在 Running 阶段（[doRunning]）于后台协程预热 Lua 引擎，
 * 与 `SplashPrefetchExtender` 同生命周期但独立协程，互不阻塞。
 *
 * `awaitIdle` 与 `prewarm` 通过构造参数注入；无参构造使用
 * `awaitLuaPrewarmIdle` + `prewarmLuaEngineAtStartupIdle`。
 */
class LuaPrewarmExtender(
    private val awaitIdle: suspend (Koin) -> Unit,
    private val prewarm: () -> Unit,
) : KoinLifecycleExtender {
    constructor() : this(
        awaitIdle = { koin -> awaitLuaPrewarmIdle(koin) },
        prewarm = { prewarmLuaEngineAtStartupIdle() },
    )

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // A fresh scope on StartupDispatchers.Default is made per run; SupervisorJob keeps a
        // failing child from cancelling the scope.
        val newScope = CoroutineScope(SupervisorJob() + StartupDispatchers.Default)
        scope = newScope
        newScope.launch {
            runLuaPrewarmAfterIdle(context.koin, awaitIdle, prewarm)
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the scope's Job interrupts an idle wait that is still pending; clearing the
        // field makes a second stop a no-op.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }
}
