package com.yy.myuko.shared.domain.login

import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText

open class AccountNoticeOverlay : OnceOverlay<LoginEvent>() {
    @Composable
    override fun Overlay(event: LoginEvent, dismiss: () -> Unit) {
        // Both the primary button and outside dismissal call dismiss, so the notice closes the
        // same way either way.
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
