package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: providing a different Toaster recomposes the whole provided subtree; without a
 * provider it falls back to the Toaster object.
 */
val LocalToaster =  staticCompositionLocalOf<Toaster>  { Toaster }

fun Toaster.failed(
    text: String,
    config: ToastConfig = ToastConfig.default
) {
    show(DefaultToasts.error(text, config = config))
}

/**
 * The same text is shown for both outcomes.
 */
fun Toaster.showSucceedIfTrue(
    text: String,
    condition: Boolean,
    config: ToastConfig = ToastConfig.default,
) {
    if (condition) {
        succeed(
            text = text,
            config = config
        )
    } else {
        failed(
            text = text,
            config = config
        )
    }
}

fun Toaster.succeed(
    text: String,
    config: ToastConfig = ToastConfig.default
) {
    show(DefaultToasts.success(text, config = config))
}

fun Toaster.warning(
    text: String,
    config: ToastConfig = ToastConfig.default
) {
    show(DefaultToasts.warning(text, config = config))
}
