/*
 * Serializable request body carrying the width and height for captcha generation.
 */
package com.yy.myuko.shared.data.challenge.model

import kotlinx.serialization.Serializable

@Serializable
data class GenerateCaptchaRequest(
    private val width: Int,
    private val height: Int
)
