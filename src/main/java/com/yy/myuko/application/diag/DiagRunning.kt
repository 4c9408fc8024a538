/*
 * Starts the diagnostics controller in a background coroutine. It looks up DiagController in
 * Koin's root scope, calls startUp, and then passes watch the visibility and connectivity signals.
 * Each step has its own runCatching, so an error is caught and does not reach the caller.
 */
package com.yy.myuko.application.diag

import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.diag.DiagController
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin

/**
 * 在后台协程里依次挂起调用 [DiagController.startUp] / [DiagController.watch]，供 [DiagExtender] 在
 * doRunning 阶段触发。失败只记日志，不向外抛出。
 */
internal fun runDiag(koin: Koin, scope: CoroutineScope) {
    runCatching {
        // With getOrNull, the whole step is skipped when no DiagController is registered.
        val diagController = koin.scopeRegistry.rootScope.getOrNull<DiagController>()
        if (diagController != null) {
            scope.launch {
                runCatching { diagController.startUp() }
                    .onFailure { DiagExtender.Log.i { "[Diag] startUp failed(ignored): ${it::class.simpleName}" } }
                // 前台可见信号与联网信号交给 watch；对应组件未注册时传 null。
                runCatching {
                    // watch still runs after a failed startUp, because each call is wrapped on its
                    // own; both signals are looked up just before the call.
                    val visible = koin.scopeRegistry.rootScope
                        .getOrNull<AppVisibilityTracker>()?.visible
                    val online = koin.scopeRegistry.rootScope
                        .getOrNull<DownloadNetworkMonitor>()?.isOnline
                    diagController.watch(visible, online)
                }
            }
        }
    }.onFailure { DiagExtender.Log.i { "[Diag] doRunning failed(ignored): ${it::class.simpleName}" } }
}
