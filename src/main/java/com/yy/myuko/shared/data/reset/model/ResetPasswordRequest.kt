/*
 * Holds the old password, the new password and its confirmation for a password reset.
 */
package com.yy.myuko.shared.data.reset.model

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode these three fields by property name.
 */
@Serializable
data class ResetPasswordRequest(
    val newPassword: String,
    val oldPassword: String,
    val passwordConfirm: String
)
