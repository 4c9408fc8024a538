package com.yy.myuko.shared.presentation.screen.bindingemail

/**
 * 绑定邮箱 authenticated session 的身份：用户 ID 与会话代次。
 */
data class BindEmailAuthSessionIdentity(
    val userId: String?,
    val sessionGeneration: Long
)
