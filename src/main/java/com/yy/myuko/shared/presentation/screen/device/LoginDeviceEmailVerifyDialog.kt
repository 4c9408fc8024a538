/*
 * Renders the email verification-code dialog through AppDialog. Its body holds a message with the
 * masked email and a CaptchaTextField bound to the caller's TextFieldState. The cancel button and
 * any outside dismiss both call onCancel. While loading is true, the confirm label switches to its
 * busy text and confirm is disabled regardless of confirmEnabled.
 */
package com.yy.myuko.shared.presentation.screen.device

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.CaptchaTextField
import com.yy.myuko.shared.presentation.widget.DialogMessageText

/** 邮箱验证码校验弹窗。 */
@Composable
fun LoginDeviceEmailVerifyDialog(
    visible: Boolean,
    emailMask: String,
    captchaState: TextFieldState,
    onSendCode: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    captchaEnabled: Boolean = true,
    sendCodeText: String = "发送验证码",
    confirmEnabled: Boolean = true,
    loading: Boolean = false,
) {
    AppDialog(
        visible = visible,
        title = "邮箱验证",
        confirmText = if (loading) "确认中..." else "确认",
        onConfirm = onConfirm,
        onDismiss = onCancel,
        dismissText = "取消",
        onDismissAction = onCancel,
        confirmEnabled = confirmEnabled && !loading,
    ) {
        // emailMask is shown exactly as passed; no masking happens here.
        DialogMessageText("验证码将发送至$emailMask")
        // The caller controls both the send button label and whether the field is enabled, which
        // lets it show countdown text.
        CaptchaTextField(
            state = captchaState,
            sendCodeText = sendCodeText,
            enabled = captchaEnabled,
            onSendCode = onSendCode,
        )
    }
}
