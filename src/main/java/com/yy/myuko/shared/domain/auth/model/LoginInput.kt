/*
 * Holds login credentials; accountType is null unless the caller sets it.
 */
package com.yy.myuko.shared.domain.auth.model

data class LoginInput(
    val account: String,
    val password: String,
    val accountType: LoginAccountType? = null,
)
