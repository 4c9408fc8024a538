package com.yy.myuko.shared.data.network.report

import com.yy.myuko.shared.data.app.AppVisibilityTracker

/**
 * 后台网络是否多半被系统拦截：App 不在前台可见、且没有前台服务（[hasForegroundService]）在跑时，系统会限制
 * 后台进程的网络，此时直接上报多半失败，事件留待随行为批次带出。
 */
class BackgroundNetworkBlockGuard(
    private val appStateProvider: AppVisibilityTracker,
    private val hasForegroundService: () -> Boolean,
) {
    fun isLikelySystemBlocked(): Boolean {
        if (appStateProvider.visible.value) return false
        // A probe that throws counts as no foreground service.
        return !runCatching(hasForegroundService).getOrDefault(false)
    }
}
