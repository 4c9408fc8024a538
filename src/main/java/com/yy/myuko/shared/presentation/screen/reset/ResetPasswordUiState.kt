package com.yy.myuko.shared.presentation.screen.reset

import com.yy.myuko.shared.domain.auth.model.PasswordPolicy

/** 修改密码页 UI 状态。 */
data class ResetPasswordUiState(
    val oldPassword: String = "",
    val newPassword: String = "",
    val ensurePassword: String = "",
    val passwordPolicy: PasswordPolicy = PasswordPolicy.Default,
    val isSubmitting: Boolean = false,
    val isWaitingConfirmDialog: Boolean = false,
) {
    /** 三个输入都已填写且未在提交中。 */
    val canSubmit: Boolean
        get() = !isSubmitting && oldPassword.isNotEmpty() && newPassword.isNotEmpty() && ensurePassword.isNotEmpty()
}
