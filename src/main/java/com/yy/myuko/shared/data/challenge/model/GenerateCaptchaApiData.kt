/*
 * Serializable captcha payload of id, background and slider images, and slider Y; success and
 * message may be absent.
 */
package com.yy.myuko.shared.data.challenge.model

import kotlinx.serialization.Serializable

@Serializable
data class GenerateCaptchaApiData(
    private val success: Boolean = true,
    private val message: String? = null,
    val captchaId: String,
    val backgroundImage: String,
    val sliderImage: String,
    val sliderY: Int
)
