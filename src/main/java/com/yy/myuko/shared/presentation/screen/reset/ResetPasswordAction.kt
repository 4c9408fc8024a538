/*
 * Declares every user action of the change-password screen: clearing or editing each of the three
 * fields, navigation, and submission, which is split into Submit, ConfirmSubmit and
 * DismissConfirmDialog.
 */
package com.yy.myuko.shared.presentation.screen.reset

/** 修改密码页的用户操作。 */
sealed interface ResetPasswordAction {
    data object ClearOldPassword : ResetPasswordAction
    data object ClearNewPassword : ResetPasswordAction
    data object ClearEnsurePassword : ResetPasswordAction
    data class OldPasswordChanged(val oldPassword: String) : ResetPasswordAction
    data class NewPasswordChanged(val newPassword: String) : ResetPasswordAction
    data class EnsurePasswordChanged(val ensurePassword: String) : ResetPasswordAction
    data object Back : ResetPasswordAction
    data object ForgotPassword : ResetPasswordAction
    data object Submit : ResetPasswordAction
    data object DismissConfirmDialog : ResetPasswordAction
    data object ConfirmSubmit : ResetPasswordAction
}
