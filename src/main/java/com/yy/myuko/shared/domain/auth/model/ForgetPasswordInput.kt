/*
 * Carries the email, verification code and both password entries of a password reset form.
 */
package com.yy.myuko.shared.domain.auth.model

data class ForgetPasswordInput(
    val email: String,
    val verifyCode: String,
    val password: String,
    val confirmPassword: String,
)
