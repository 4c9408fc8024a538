package com.yy.myuko.application.cast

import android.content.Context
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class CastSystemControlsExtender : KoinLifecycleExtender {
    private var ownedScope: CoroutineScope? = null
    private var job: Job? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val appContext = koin.get<Context>()
        // ownedScope is set only if startupBackgroundScope invokes this factory; otherwise
        // stopping cancels just the job.
        job = launchStartupWork(
            scope = koin.startupBackgroundScope {
                // 自有作用域，停止时取消。
                CoroutineScope(SupervisorJob() + StartupDispatchers.Default).also { ownedScope = it }
            },
            name = "CastSystemControlsExtender",
            dispatcher = StartupDispatchers.Default,
            work = { castSystemControlsWork(koin, appContext) },
        )
    }

    override fun doStopping(context: KoinBootContext) {
        // Both fields are cleared so a repeated stop is a no-op and a later start creates a fresh
        // scope.
        job?.cancel()
        job = null
        ownedScope?.cancel()
        ownedScope = null
    }
}
