package com.yy.myuko.shared.presentation.screen.auth.forget

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Stable
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.auth.error.ResetPasswordError
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.mapper.toAuthFailureText

/** The forgot-password form: the four fields the screen edits, the send-code button and the submit state. */
@Stable
data class ForgetPasswordState(
    val email: TextFieldState = TextFieldState(),
    val verifyCode: TextFieldState = TextFieldState(),
    val password: TextFieldState = TextFieldState(),
    val confirmPassword: TextFieldState = TextFieldState(),
    val sendCodeUiState: SendCodeUiState = SendCodeUiState.Ready.Idle,
    val isSubmitting: Boolean = false,
    val passwordPolicy: PasswordPolicy = PasswordPolicy.Default,
)

sealed interface ForgetPasswordAction {
    data object SendCaptcha : ForgetPasswordAction

    data object Submit : ForgetPasswordAction
}

/** On entering the form: the password policy the requirement text describes. */
internal suspend fun ChangeableState<ForgetPasswordState>.forgetPasswordOnEnter(
    loadPolicy: suspend () -> PasswordPolicy,
): ChangedState<ForgetPasswordState> {
    val policy = loadPolicy()
    return mutate { copy(passwordPolicy = policy) }
}

/** A failed reset as a message; wrapped errors read as the auth screens word them. */
internal fun ResetPasswordError.toFailureEffect(): ForgetPasswordEffect {
    val text = (this as? ResetPasswordError.Generic)?.error?.toAuthFailureText()
    return ForgetPasswordEffect.ShowMessage(text?.message ?: message, text?.verbatim ?: false)
}
