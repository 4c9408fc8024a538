package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

/**
 * 游客被拦下时的兜底提示：登录浮层已弹出时不再提示（null），弹不出时提示先登录。
 */
fun guestBlockFallbackMessage(loginShown: Boolean): String? =
    if (loginShown) null else "请先登录"
