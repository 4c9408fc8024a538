/*
 * Turns a LoginEvent into a login-required dialog whose confirm leads to AuthRouter.Login. When an
 * auth route is already on the stack, the event is dismissed without showing anything.
 */
package com.yy.myuko.shared.domain.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.core.ui.navigation.localNavigator
import com.yy.myuko.shared.presentation.navigation.AuthRouter
import com.yy.myuko.shared.presentation.widget.LoginRequiredDialog

class LoginOverlay : OnceOverlay<LoginEvent>() {
    @Composable
    override fun Overlay(event: LoginEvent, dismiss: () -> Unit) {
        val navigator = localNavigator.current
        // 已处于登录流程中时不再弹出对话框
        if (navigator.engine.findLastRoute(AuthRouter::class) != null) {
            // Dismissal runs in an effect keyed on the event rather than during composition, so it
            // fires once per event instead of on every recomposition.
            LaunchedEffect(event) {
                dismiss()
            }
            return
        }
        // Only CastRequired carries extra callbacks, so for other events the ?. calls below are
        // skipped.
        val cast = event as? LoginEvent.CastRequired
        LoginRequiredDialog(
            message = event.message,
            onConfirm = {
                dismiss()
                cast?.onLoginRequested?.invoke()
                navigator.navigate(AuthRouter.Login) { launchSingleTop = true }
            },
            onDismiss = {
                dismiss()
                cast?.onDismissRequested?.invoke()
            },
            title = event.title,
            confirmText = event.confirmText,
            dismissText = event.dismissText
        )
    }
}
