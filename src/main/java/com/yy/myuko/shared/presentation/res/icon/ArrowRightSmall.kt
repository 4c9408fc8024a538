/*
 * Draws a small right-pointing chevron on a 16-unit square as a Compose ImageVector, exposed
 * through an extension property on AppIcons. The getter builds the vector on its first read and
 * stores it in a file-level variable. It hands back that stored instance on every later read.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Stays null until ArrowRightSmall is first read.
 */
private var arrowRightSmallCache: ImageVector? = null

public val AppIcons.ArrowRightSmall: ImageVector get() {
    if (arrowRightSmallCache != null) {
        return arrowRightSmallCache!!
    }
    arrowRightSmallCache = ImageVector.Builder(
        name = "ArrowRightSmall",
        defaultWidth = 16.0.dp,
        defaultHeight = 16.0.dp,
        viewportWidth = 16.0f,
        viewportHeight = 16.0f,
    ).apply {
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero,
        ) {
            // The outline starts at the upper inner corner and hooks round the top end cap. It
            // runs down to the inner vertex (9.152, 8) and out to the bottom end cap, then returns
            // to the start through the rounded tip near x 10.6.
            moveTo(6.424f, 3.576f)
            curveTo(6.19f, 3.342f, 5.811f, 3.342f, 5.576f, 3.576f)
            curveTo(5.342f, 3.81f, 5.342f, 4.189f, 5.576f, 4.424f)
            lineTo(9.152f, 8f)
            lineTo(5.576f, 11.576f)
            curveTo(5.342f, 11.81f, 5.342f, 12.189f, 5.576f, 12.424f)
            curveTo(5.811f, 12.658f, 6.19f, 12.658f, 6.424f, 12.424f)
            lineTo(10.424f, 8.424f)
            curveTo(10.658f, 8.189f, 10.658f, 7.81f, 10.424f, 7.576f)
            lineTo(6.424f, 3.576f)
            close()
        }
    }.build()
    return arrowRightSmallCache!!
}
