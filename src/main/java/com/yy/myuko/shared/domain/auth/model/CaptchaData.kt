package com.yy.myuko.shared.domain.auth.model

/**
 * 图形验证码数据。
 */
data class CaptchaData(
    val captchaId: String,
    val backgroundImage: String,
    val sliderImage: String,
    val sliderY: Int,
)
