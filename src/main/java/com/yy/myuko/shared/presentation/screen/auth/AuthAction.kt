/*
 * Defines the user events the auth screen emits as component events: tab selection, login and
 * registration submission, email-suffix choice and captcha requests.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

sealed interface AuthAction : ComponentEvent {
    data class SelectTab(val tab: AuthTabUiState) : AuthAction

    data class SubmitLogin(
        val account: String,
        val password: String,
        val usedRememberedCredential: Boolean,
    ) : AuthAction {
        /**
         * Masks the password so that printing or logging the action does not expose it.
         */
        override fun toString(): String =
            "SubmitLogin(account=$account, password=***, usedRememberedCredential=$usedRememberedCredential)"
    }

    data class SubmitRegister(
        val email: String,
        val captcha: String,
        val password: String,
        val confirmPassword: String,
        val invitationCode: String,
    ) : AuthAction {
        /**
         * Masks the captcha and both passwords but keeps the email and invitation code visible.
         */
        override fun toString(): String =
            "SubmitRegister(email=$email, captcha=***, password=***, confirmPassword=***, invitationCode=$invitationCode)"
    }

    data class ChangeEmailSuffixIndex(val index: Int) : AuthAction

    data class SendCaptcha(val email: String) : AuthAction
}
