/*
 * Shows a login prompt through AppDialog, passing the caller's text and wiring its confirm and
 * dismiss callbacks.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable

/**
 * 登录引导对话框（[AppDialog] 的语义薄封装）。
 */
@Composable
public fun LoginRequiredDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String = "需要登录",
    confirmText: String = "确认",
    dismissText: String = "取消",
) {
    // Dismiss requests and the dismiss button both run the same onDismiss callback.
    AppDialog(
        true,
        title = title,
        confirmText = confirmText,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissText = dismissText,
    ) {
        DialogMessageText(message)
    }
}
