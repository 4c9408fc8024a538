package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.shared.domain.notification.error.NotificationError

/**
 * 已有内容时从 stale 横条刷新失败的 toast 文案：离线时提示检查网络，在线时提示稍后重试。
 */
fun staleBarRefreshFailureTip(error: NotificationError, isNetworkAvailable: Boolean): String =
    if (!isNetworkAvailable) "网络不可用，请检查网络后重试" else "刷新失败，请稍后重试"
