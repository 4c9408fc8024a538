/*
 * Models three login states; LoggedIn allows a null userId, and its sessionGeneration defaults to
 * 0.
 */
package com.yy.myuko.shared.domain.auth.model

sealed interface LoginState {
    data class LoggedIn(
        val userId: String?,
        val sessionGeneration: Long = 0L,
    ) : LoginState
    data object LoggedOut : LoginState
    data object Unknown : LoginState
}
