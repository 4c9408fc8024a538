/*
 * Builds the left-pointing chevron for AppIcons.Return once, through lazy with
 * LazyThreadSafetyMode.NONE, which skips locking, and reuses that vector on every later read for
 * any receiver.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Return: ImageVector by lazy(mode = LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "Return",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16.0f,
        viewportHeight = 16.0f
    ).apply {
        // This fill value differs from the one the other icons use.
        path(
            fill = SolidColor(Color(0xFF181818)),
            stroke = null,
            strokeLineWidth = 0.0f,
            strokeLineMiter = 4.0f
        ) {
            // A single contour draws rounded ends at the top and bottom, with the inner corner at
            // (1.848, 8) and the outer tip rounded near x 0.4.
            moveTo(7.576f, 0.576f)
            curveTo(7.81f, 0.342f, 8.189f, 0.342f, 8.424f, 0.576f)
            curveTo(8.658f, 0.81f, 8.658f, 1.189f, 8.424f, 1.424f)
            lineTo(1.848f, 8.0f)
            lineTo(8.424f, 14.576f)
            curveTo(8.658f, 14.81f, 8.658f, 15.189f, 8.424f, 15.424f)
            curveTo(8.189f, 15.658f, 7.81f, 15.658f, 7.576f, 15.424f)
            lineTo(0.576f, 8.424f)
            curveTo(0.342f, 8.189f, 0.342f, 7.81f, 0.576f, 7.576f)
            lineTo(7.576f, 0.576f)
            close()
        }
    }.build()
}
