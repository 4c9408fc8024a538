/*
 * Holds an optional message and warning from registration, both null by default.
 */
package com.yy.myuko.shared.domain.auth.model

data class RegisterResult(
    val message: String? = null,
    val warning: String? = null,
)
