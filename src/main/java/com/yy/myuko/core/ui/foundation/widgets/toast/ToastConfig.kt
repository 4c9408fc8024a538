package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.runtime.Immutable
import kotlin.time.Duration

@Immutable
data class ToastConfig(
    val layout: ToastLayout = ToastLayout.Horizontal,
    val position: ToastPosition = when (layout) {
        /**
         * Position follows layout only when not passed. copy(layout = ...) keeps the old position.
         */
        ToastLayout.Horizontal -> ToastPosition.Bottom
        ToastLayout.Vertical -> ToastPosition.Center
    },
    val duration: Duration? = DEFAULT_TOAST_DURATION,
    val interceptBackPress: Boolean = false,
    val interceptOutsideClick: Boolean = false,
) {
    companion object {
        val Default: ToastConfig = ToastConfig()
        /**
         * Duration is null and both interceptions are on. Layout stays Horizontal, but position is
         * set to Center explicitly.
         */
        val Loading: ToastConfig = ToastConfig(
            position = ToastPosition.Center,
            duration = null,
            interceptBackPress = true,
            interceptOutsideClick = true,
        )
    }
}
