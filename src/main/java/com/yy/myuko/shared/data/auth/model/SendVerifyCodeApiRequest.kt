/*
 * Serializable request body carrying an email and a scene; neither field has a default.
 */
package com.yy.myuko.shared.data.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class SendVerifyCodeApiRequest(
    private val email: String,
    private val scene: String
)
