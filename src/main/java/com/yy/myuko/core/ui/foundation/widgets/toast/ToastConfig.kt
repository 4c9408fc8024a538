package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.runtime.Immutable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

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

/** How long a toast stays by default. */
val DEFAULT_TOAST_DURATION: Duration = 2.seconds

/** Icon beside the text, or above it. */
enum class ToastLayout { Horizontal, Vertical }

/** Where on screen a toast shows. */
enum class ToastPosition { Top, Center, Bottom }

/** Toast defaults; see the ToastStyle extension. */
object ToastDefaults
