/*
 * Keeps the download foreground service in step with download activity while the app is running.
 * doRunning launches a background job that watches the DAO's task list together with the app
 * lifecycle. Whenever either one changes, the service is started (only in foreground and only if
 * it is not already running) or stopped (when no part is in flight). doStopping cancels the job
 * and any scope the extender created itself.
 */
package com.yy.myuko.application.download

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import co.touchlab.kermit.Logger
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.resubscribeOnError
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.core.platform.logger
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.core.Koin

/**
 * App 级自动下载循环：在 doRunning 阶段于**非阻塞后台协程**里拉起前台下载工作，
 * doStopping 时取消该协程及自有作用域。
 */
class DownloadForegroundExtender : KoinLifecycleExtender {

    private var job: Job? = null
    /**
     * Holds the scope made by the lambda given to startupBackgroundScope, if that lambda was
     * invoked, so that doStopping can cancel it; otherwise it stays null.
     */
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val bgContext = koin.scopeRegistry.rootScope.get<Context>()
        val lifecycle = koin.scopeRegistry.rootScope.get<LifecycleOwner>().lifecycle
        job = launchStartupWork(
            scope = startupBackgroundScope(koin) {
                // SupervisorJob keeps one failed child from cancelling the whole scope.
                CoroutineScope(SupervisorJob() + StartupDispatchers.Default).also { ownedScope = it }
            },
            name = "DownloadForegroundExtender",
            dispatcher = StartupDispatchers.Default,
            work = downloadForegroundWork(koin, bgContext, lifecycle),
        )
    }

    /**
     * Collection is stopped first, then the owned scope is cancelled. Both fields are cleared so
     * that a later doRunning starts fresh.
     */
    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownedScope?.cancel()
        ownedScope = null
    }
}

private val downloadForegroundLog: Logger = logger("DownloadForeground")

/** 仍在进行中的分集状态（与 VideoDownloadDao.getInFlightParts 的查询一致）。 */
private val IN_FLIGHT = setOf(
    VideoPartStatus.PENDING.name,
    VideoPartStatus.QUEUED.name,
    VideoPartStatus.PROBING.name,
    VideoPartStatus.DOWNLOADING.name,
    VideoPartStatus.WAITING_CREDENTIAL.name,
)

/**
 * 有进行中的下载且 App 在前台（系统只允许前台拉起前台服务）时拉起下载前台服务；没有进行中的下载时停掉。
 * 下载状态流出错时按退避重新订阅。
 */
internal fun downloadForegroundWork(
    koin: Koin,
    context: Context,
    lifecycle: Lifecycle,
): suspend CoroutineScope.() -> Unit = {
    val dao = koin.get<VideoDownloadDao>()
    val inFlight = dao.observeAllTasks()
        .map { tasks -> tasks.any { task -> task.parts.any { it.status in IN_FLIGHT } } }
        .resubscribeOnError { e, attempt -> downloadForegroundLog.w(e) { "download state failed attempt=$attempt" } }
    combine(inFlight, lifecycle.currentStateFlow) { active, state -> active to state.isAtLeast(Lifecycle.State.STARTED) }
        .distinctUntilChanged()
        .collect { (active, foreground) ->
            when {
                // No part is PENDING, QUEUED, PROBING, DOWNLOADING or WAITING_CREDENTIAL, so a
                // running service is stopped even in background. distinctUntilChanged makes this
                // run only when the (active, foreground) pair changes.
                !active -> if (DownloadForegroundService.isRunning.value) DownloadForegroundService.stop(context)
                // Active downloads while in background match no branch, so nothing happens until
                // the app reaches STARTED. Start failures are logged and ignored.
                foreground && !DownloadForegroundService.isRunning.value ->
                    runCatching { DownloadForegroundService.start(context) }
                        .onFailure { downloadForegroundLog.w(it) { "download foreground service not started" } }
            }
        }
}
