package com.yy.myuko.shared.domain.auth.model

/** 验证码已发出：提示文案与再次发送前的等待秒数。 */
data class SendVerifyCodeResult(
    val message: String,
    val retryAfterSeconds: Int = 60,
)
