/*
 * Serializable send-code reply; absent success or retryAfter fields decode to true and 60.
 */
package com.yy.myuko.shared.data.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class SendVerifyCodeApiData(
    private val success: Boolean = true,
    val message: String,
    val retryAfter: Int = 60
)
