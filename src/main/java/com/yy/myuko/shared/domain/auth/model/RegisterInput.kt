/*
 * Carries registration form fields; only nickname and invitationCode may be null.
 */
package com.yy.myuko.shared.domain.auth.model

data class RegisterInput(
    val email: String,
    val captcha: String,
    val password: String,
    val confirmPassword: String,
    val nickname: String?,
    val invitationCode: String?,
)
