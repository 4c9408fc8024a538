/*
 * Ties the cast foreground service to the Koin lifecycle. On running, the extender launches
 * castSystemControlsWork as startup work, and that coroutine starts or stops the service as
 * connection state changes. On stopping, it cancels the job and any scope it created.
 */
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
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastSessionState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.core.Koin

class CastSystemControlsExtender : KoinLifecycleExtender {
    private var ownedScope: CoroutineScope? = null
    private var job: Job? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        val appContext = koin.get<Context>()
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

    /**
     * Cancels the job first, then the owned scope if one was created. Clearing both fields lets a
     * later doRunning start fresh.
     */
    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownedScope?.cancel()
        ownedScope = null
    }
}

/** 跟随投屏会话：已连接时保证前台服务在跑，离开连接态时停掉前台服务。 */
internal suspend fun castSystemControlsWork(koin: Koin, appContext: Context) {
    // If no session is registered, this returns at once and nothing is started.
    val session = koin.getOrNull<CastPlaybackSession>() ?: return
    // Mapping to a Boolean and dropping repeats means the starter is called on the first value and
    // then only when connected flips.
    session.snapshot
        .map { it.state is CastSessionState.Connected }
        .distinctUntilChanged()
        .collect { connected ->
            if (connected) CastForegroundStarter.ensureRunning(appContext) else CastForegroundStarter.stop(appContext)
        }
}
