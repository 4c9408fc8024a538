/*
 * Implements Toast.IconText for a fixed vector and color, exposing the icon as a composable
 * lambda.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class ToastIconText(
    override val text: String,
    override val config: ToastConfig,
    vector: ImageVector,
    color: Color,
) : Toast.IconText {
    /**
     * An unspecified color falls back to LocalContentColor, read at composition, so it follows the
     * surrounding content color.
     */
    override val icon: @Composable () -> Unit = {
        val resolvedColor = if (color == Color.Unspecified) LocalContentColor.current else color
        ToastStatusIcon(vector, resolvedColor)
    }
}
