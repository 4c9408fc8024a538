/*
 * Holds what the auth form submits, as a login or a registration in a sealed set that a when
 * expression can match exhaustively.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Stable

@Stable
sealed interface AuthSubmitRequest {
    data class Login(
        val account: String,
        val password: String,
        val usedRememberedCredential: Boolean,
    ) : AuthSubmitRequest {
        /**
         * Replaces the generated toString so logs show *** for the password, while equals and copy
         * still use the real value.
         */
        override fun toString(): String {
            return "Login(account=$account, password=***, usedRememberedCredential=$usedRememberedCredential)"
        }
    }

    data class Register(
        val email: String,
        val captcha: String,
        val password: String,
        val confirmPassword: String,
        val invitationCode: String,
    ) : AuthSubmitRequest {
        override fun toString(): String {
            return "Register(email=$email, captcha=***, password=***, confirmPassword=***, invitationCode=$invitationCode)"
        }
    }
}
