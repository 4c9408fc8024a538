package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * Download owner key for a logged-in user with a non-blank id; null otherwise.
 */
fun LoginState.downloadOwnerKeyOrNull(): String? =
    when (this) {
        is LoginState.LoggedIn -> userId?.takeIf { it.isNotBlank() }?.let { "logged-in:$it" }
        // LoggedOut / Unknown → no owner.
        LoginState.LoggedOut, LoginState.Unknown -> null
    }
