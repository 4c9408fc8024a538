/*
 * Builds the standard error, success and warning toasts, each pairing the caller's text and config
 * with an icon lambda that draws a status vector through ToastStatusIcon. Error and warning go
 * through EmphasizedIconText; success uses plain Toast.IconText.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.ui.graphics.Color

object DefaultToasts {
    fun error(
        text: String,
        color: Color = Color.Unspecified,
        config: ToastConfig = ToastConfig.Default,
    ): Toast.IconText = EmphasizedIconText(text, config) {
        // The color default, Color.Unspecified, is passed to ToastStatusIcon unchanged.
        ToastStatusIcon(ToastIcons.error, color)
    }

    fun success(
        text: String,
        color: Color = Color.Unspecified,
        config: ToastConfig = ToastConfig.Default,
    ): Toast.IconText = Toast.IconText(text, config) {
        ToastStatusIcon(ToastIcons.success, color)
    }

    fun warning(
        text: String,
        color: Color = Color.Unspecified,
        config: ToastConfig = ToastConfig.Default,
    ): Toast.IconText = EmphasizedIconText(text, config) {
        ToastStatusIcon(ToastIcons.warning, color)
    }
}
