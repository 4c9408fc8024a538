package com.yy.myuko.shared.presentation.widget

import com.yy.myuko.business.base.error.isTechnicalHttpText

private const val OFFLINE_ERROR_TEXT = "无法连接至异次元世界~"
private const val LOAD_FAILED_TEXT = "加载失败，请点击刷新重试"

/**
 * 整页错误文案：网络请求类失败统一成离线文案，HTTP 状态行之类的技术文本换成通用加载失败，其余原样。
 */
fun offlineAwareErrorText(message: String): String = when {
    message.isBlank() -> LOAD_FAILED_TEXT
    message.contains("网络请求失败") || message.contains("网络连接") -> OFFLINE_ERROR_TEXT
    message.isTechnicalHttpText() -> LOAD_FAILED_TEXT
    else -> message
}

@JvmName("offlineAwareErrorTextOf")
fun String.offlineAwareErrorText(): String = offlineAwareErrorText(this)
