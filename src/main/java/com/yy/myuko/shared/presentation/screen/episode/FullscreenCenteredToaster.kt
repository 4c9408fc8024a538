package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.ui.foundation.widgets.toast.Toast
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastConfig
import com.yy.myuko.core.ui.foundation.widgets.toast.ToastPosition
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster

/**
 * The episode page's toaster: while [isFullscreen] holds, each toast shows at the screen's center,
 * where it stays clear of the player controls; otherwise toasts pass to [toaster] unchanged.
 */
class FullscreenCenteredToaster(
    private val toaster: Toaster,
    private val isFullscreen: () -> Boolean,
) : Toaster {
    override fun show(toast: Toast) {
        toaster.show(if (isFullscreen()) toast.centered() else toast)
    }

    override fun dismiss() {
        toaster.dismiss()
    }
}

private fun Toast.centered(): Toast {
    if (position == ToastPosition.Center) return this
    val centered: ToastConfig = config.copy(position = ToastPosition.Center)
    return when (this) {
        is Toast.IconText -> Toast.IconText(text, centered, icon)
        is Toast.Text -> Toast(text, centered)
        is Toast.Icon -> {
            val drawn = icon
            object : Toast.Icon {
                override val config: ToastConfig = centered
                override val icon = drawn
            }
        }
    }
}
