/*
 * Holds one immutable snapshot of the auth screen's state. A new instance opens on the login tab,
 * with code sending idle, the default titles and password policy, and no remembered credential or
 * field errors.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.auth.model.AuthTitleConfig
import com.yy.myuko.shared.domain.auth.model.AuthTitleDefaults
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy

@Stable
data class AuthUiState(
    val currentTab: AuthTabUiState = AuthTabUiState.Login,
    val emailSuffixes: List<String> = emptyList(),
    val registerEmailSuffixIndex: Int = 0,
    val isSubmitting: Boolean = false,
    val submitRequest: AuthSubmitRequest? = null,
    val sendCodeUiState: SendCodeUiState = SendCodeUiState.Ready.Idle,
    val sendCodeEmail: String? = null,
    val sendCodeInputKey: String? = null,
    val loginTitleConfig: AuthTitleConfig? = AuthTitleDefaults.login,
    val registerTitleConfig: AuthTitleConfig? = AuthTitleDefaults.register,
    val passwordPolicy: PasswordPolicy = PasswordPolicy.Default,
    val rememberedAccount: String? = null,
    val hasRememberedPassword: Boolean = false,
    val rememberedCredentialRevision: Int = 0,
    val shouldFocusRememberedPasswordInput: Boolean = false,
    val rememberedCredentialLoaded: Boolean = false,
    val registerEmailError: AuthFieldError? = null,
    val loginPasswordError: AuthFieldError? = null
)
