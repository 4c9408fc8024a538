/*
 * Retries pending play-history sync once per running phase, after startup goes idle. The retry
 * runs as named startup work on the startup background scope from Koin, or on an IO scope of its
 * own if startupBackgroundScope invokes the lambda. Stopping cancels the job and then only that
 * own scope.
 */
package com.yy.myuko.application.playhistory

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.domain.playhistory.usecase.RetryPendingPlayHistorySyncUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** 播放记录云同步：启动 idle 之后把上次未同步成功的播放记录补推到云端；失败只记日志，下次启动再补。 */
class PlayHistoryCloudSyncExtender : KoinLifecycleExtender {
    private var ownScope: CoroutineScope? = null
    private var job: Job? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val scope = koin.startupBackgroundScope { CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also { ownScope = it } }
        job = launchStartupWork(scope, "PlayHistoryCloudSync", StartupDispatchers.IO) {
            awaitStartupIdle("PlayHistoryCloudSync", koin)
            koin.get<RetryPendingPlayHistorySyncUseCase>()()
        }
    }

    /**
     * Cancelling only the job leaves any other work on a shared scope running; ownScope is null
     * unless this extender created it.
     */
    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownScope?.cancel()
        ownScope = null
    }
}
