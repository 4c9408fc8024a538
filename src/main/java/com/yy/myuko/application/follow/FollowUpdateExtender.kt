/*
 * Links the follow-update background job to login state once startup has settled. After
 * awaitStartupIdle returns, login-state changes are collected. On login the job is scheduled and
 * an immediate check runs. When the user is not logged in, the job is cancelled. A second
 * coroutine hands app visibility tracking to watchAppVisibility. Both coroutines share one scope,
 * which doRunning creates and doStopping cancels.
 */
package com.yy.myuko.application.follow

import android.content.Context

import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.follow.FollowUpdateChecker

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

/**
 * Follow 更新提醒的桥接：登录 → schedule → 立即检查一次；
 * 未登录 → cancel。
 *
 * 启动后先等待 [awaitStartupIdle] 落座，再跟随登录态。
 */
class FollowUpdateExtender : KoinLifecycleExtender {

    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // If the context, checker or auth manager is missing from Koin, nothing is launched and
        // scope stays null.
        val appContext = koin.getOrNull<Context>() ?: return
        val checker = koin.getOrNull<FollowUpdateChecker>() ?: return
        val auth = koin.getOrNull<AuthSessionManager>() ?: return

        // SupervisorJob stops a failure in one coroutine from cancelling its sibling.
        scope =
            CoroutineScope(SupervisorJob() + Dispatchers.Default).also { s ->
                s.launch {
                    awaitStartupIdle("FollowUpdate", koin)
                    // Unknown is dropped, and only logged-in versus not-logged-in transitions
                    // pass, so two LoggedIn values in a row neither reschedule nor recheck.
                    auth.loginState
                        .filter { it !is LoginState.Unknown }
                        .distinctUntilChanged { prev, next -> prev is LoginState.LoggedIn == next is LoginState.LoggedIn }
                        .collect { state ->
                            if (state is LoginState.LoggedIn) {
                                val ok = FollowUpdateJobService.schedule(appContext)
                                Log.i { "event=follow_schedule ok=$ok" }
                                // 登录后立即查一次。
                                checkNow(checker, appContext, "login")
                            } else {
                                FollowUpdateJobService.cancel(appContext)
                            }
                        }
                }
                // 跟随 App 可见性变化检查更新。
                koin.getOrNull<AppVisibilityTracker>()?.let { tracker ->
                    s.launch {
                        // This coroutine is launched only when a tracker exists and does not wait
                        // for awaitStartupIdle.
                        watchAppVisibility(tracker, this@FollowUpdateExtender, checker, appContext)
                    }
                }
            }
    }

    // 查一次：有更新则通知；失败只记日志。
    private suspend fun checkNow(
        checker: FollowUpdateChecker,
        appContext: Context,
        source: String,
    ) {
        // Failures from check or notify are logged only by exception class name and not rethrown,
        // so the login collector keeps running.
        runCatching {
            val updates = checker.check()
            // Notification only fires for a non-empty list, while the log below also records zero
            // updates.
            if (updates.isNotEmpty()) FollowUpdateNotifier.notify(appContext, updates)
            Log.i { "event=follow_check source=$source updates=${updates.size}" }
        }.onFailure { t -> Log.i { "event=follow_check_failed source=$source err=${t::class.simpleName}" } }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling stops both coroutines, and nulling the field makes a repeated stop a no-op.
        scope?.cancel()
        scope = null
    }

    private companion object {
        val Log = logger("Follow")
    }
}

/** App 每次回到前台时查一次追更更新（有更新则通知）；失败只记日志。 */
internal suspend fun watchAppVisibility(
    tracker: AppVisibilityTracker,
    extender: FollowUpdateExtender,
    checker: FollowUpdateChecker,
    appContext: Context,
) {
    val log = logger("Follow")
    tracker.visible.drop(1).filter { it }.collect {
        runCatching {
            val updates = checker.check()
            if (updates.isNotEmpty()) FollowUpdateNotifier.notify(appContext, updates)
            log.i { "event=follow_check source=foreground updates=${updates.size}" }
        }.onFailure { t -> log.i { "event=follow_check_failed source=foreground err=${t::class.simpleName} by=${extender::class.simpleName}" } }
    }
}
