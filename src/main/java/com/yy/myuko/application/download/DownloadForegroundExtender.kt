package com.yy.myuko.application.download

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * App 级自动下载循环：在 doRunning 阶段于**非阻塞后台协程**里拉起前台下载工作，
 * doStopping 时取消该协程及自有作用域。
 */
class DownloadForegroundExtender : KoinLifecycleExtender {

    private var job: Job? = null
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val bgContext = koin.scopeRegistry.rootScope.get<Context>()
        val lifecycle = koin.scopeRegistry.rootScope.get<LifecycleOwner>().lifecycle
        job = launchStartupWork(
            scope = startupBackgroundScope(koin) {
                CoroutineScope(SupervisorJob() + StartupDispatchers.Default).also { ownedScope = it }
            },
            name = "DownloadForegroundExtender",
            dispatcher = StartupDispatchers.Default,
            work = downloadForegroundWork(koin, bgContext, lifecycle),
        )
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownedScope?.cancel()
        ownedScope = null
    }
}
