package com.yy.myuko.application.rdic

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * RDIC 通道预热：Running 时在后台建好 [RdicInvoker]（连同其链路），首个请求不再付建链的代价；
 * 没有 RDIC（未配置寻址）时什么也不做。
 */
class RdicExtender : KoinLifecycleExtender {
    private var ownScope: CoroutineScope? = null
    private var job: Job? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val scope = koin.startupBackgroundScope { CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also { ownScope = it } }
        job = launchStartupWork(scope, "RdicPrewarm", StartupDispatchers.IO) {
            koin.getOrNull<RdicInvoker>()
        }
    }

    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownScope?.cancel()
        ownScope = null
    }
}
