/*
 * Builds a 20 by 24 ribbon icon with a V notch at the bottom. Both colors have defaults, so
 * callers may leave them out.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.res.icon.AppIcons

fun AppIcons.RankFlag(
    primaryColor: Color = Color(0xFFFE3E47),
    secondaryColor: Color = Color.White.copy(alpha = 0.26f)
): ImageVector = ImageVector.Builder(
    name = "RankFlag",
    defaultWidth = 20.0.dp,
    defaultHeight = 24.0.dp,
    viewportWidth = 20.0f,
    viewportHeight = 24.0f
).apply {
    // Full ribbon: the top edge spans x 0 to 20, the sides run down to y 24, and the notch point
    // sits at (10, 18).
    path(
        fill = SolidColor(primaryColor),
    ) {
        moveTo(10f, 0f)
        horizontalLineTo(20f)
        verticalLineTo(24f)
        lineTo(10f, 18f)
        lineTo(0f, 24f)
        verticalLineTo(0f)
        horizontalLineTo(10f)
        close()
    }
    // Left half of the ribbon, following the same outline down to the notch. It is drawn over the
    // first path, so the translucent secondaryColor tints only that half.
    path(
        fill = SolidColor(secondaryColor),
    ) {
        moveTo(0f, 0f)
        lineTo(10f, 0f)
        lineTo(10f, 18f)
        lineTo(0f, 24f)
        close()
    }
}.build()
