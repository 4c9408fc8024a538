/*
 * Shows a LoginEvent as a single-button dialog and closes it, through the inherited dismiss, when
 * login succeeds or stays unauthenticated.
 */
package com.yy.myuko.shared.domain.login

import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText

open class AccountNoticeOverlay : OnceOverlay<LoginEvent>() {
    /** 登录成功：之前会话留下的账号通知不再有意义，关掉。 */
    open fun onLoginSucceeded() {
        dismiss()
    }

    /** 登录未完成（账号仍未认证）：同样不再显示旧会话的通知。 */
    open fun onUnauthenticated() {
        dismiss()
    }

    @Composable
    override fun Overlay(event: LoginEvent, dismiss: () -> Unit) {
        // visible is fixed at true, so the dialog shows whenever Overlay is composed, and both
        // confirm and outside dismissal end in the same callback.
        AppDialog(
            visible = true,
            title = event.title,
            confirmText = event.confirmText,
            onConfirm = dismiss,
            onDismiss = dismiss,
            content = { DialogMessageText(text = event.message) }
        )
    }
}
