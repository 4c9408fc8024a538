/*
 * Decides whether to request the cast notification permission now, so it is asked at most once per
 * stored flag. takeRequest reads the flag through settingsProvider, sets it on the first call and
 * logs read or write failures.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.app.local.AppSettings

/**
 * 投屏通知权限只申请一次：尚未问过时立即标记已问并返回 true，否则返回 false。
 * 取不到 [AppSettings] 或读写标记失败时返回 false。
 */
internal class CastNotificationPermissionPrompt(
    private val settingsProvider: () -> AppSettings,
) {
    private val log = logger("CastNotifyPermission")

    fun takeRequest(): Boolean {
        // settingsProvider runs on every call, and an exception from it yields false without
        // logging.
        val settings = runCatching { settingsProvider() }.getOrNull() ?: return false
        return runCatching {
            if (settings.isCastNotificationPermissionAsked()) false
            else {
                settings.markCastNotificationPermissionAsked()
                true
            }
        }.onFailure { throwable ->
            log.e(throwable) { "读写投屏通知权限标记失败，本次不申请" }
        }.getOrDefault(false)
    }
}
