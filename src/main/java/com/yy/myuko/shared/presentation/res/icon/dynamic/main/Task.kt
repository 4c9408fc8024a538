/*
 * Builds a 21 by 21 dp vector icon from two filled paths colored by the caller. The first is a
 * half-transparent disc in primary. The second is a 1.6-unit-thick outline in secondary, painted
 * over the disc wherever the two overlap. The outline is one path: an outer contour plus six inner
 * contours wound the opposite way, which the default non-zero fill turns into openings.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.res.icon.AppIcons

/**
 * Each call runs the builder again and returns a new ImageVector. Viewport and default size are
 * both 21, so one path unit maps to one dp.
 */
public fun AppIcons.Task(primary: Color, secondary: Color): ImageVector {
    return ImageVector.Builder(
        name = "Task", defaultWidth = 21.dp, defaultHeight = 21.dp,
        viewportWidth = 21f, viewportHeight = 21f,
    ).apply {
        // fillAlpha 0.5 multiplies whatever alpha primary already carries.
        path(
            fill = SolidColor(primary), fillAlpha = 0.5f, stroke = null, strokeAlpha = 0.5f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // The four cubic curves approximate a circle of radius 5 centred at (13.5, 15.5). Each
            // control point sits 2.761 from its end point, about 0.552 of the radius.
            moveTo(18.5f, 15.5f)
            curveTo(18.5f, 18.261f, 16.261f, 20.5f, 13.5f, 20.5f)
            curveTo(10.739f, 20.5f, 8.5f, 18.261f, 8.5f, 15.5f)
            curveTo(8.5f, 12.739f, 10.739f, 10.5f, 13.5f, 10.5f)
            curveTo(16.261f, 10.5f, 18.5f, 12.739f, 18.5f, 15.5f)
            close()
        }
        path(
            fill = SolidColor(secondary), stroke = null, strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // The outer contour runs clockwise on screen from the top edge: two rounded loops
            // between y 0 and about 5.3, a wide band from y 5.263 to about 11.57, then a narrower
            // body from x 1.824 to 19.174 reaching down to y 20.8.
            moveTo(8.024f, 0f)
            curveTo(9.052f, 0f, 9.959f, 0.517f, 10.5f, 1.306f)
            curveTo(11.041f, 0.517f, 11.948f, 0f, 12.976f, 0f)
            horizontalLineTo(13.275f)
            lineTo(13.43f, 0.004f)
            curveTo(15.015f, 0.084f, 16.275f, 1.395f, 16.275f, 3f)
            verticalLineTo(3.315f)
            curveTo(16.275f, 4.06f, 16.002f, 4.738f, 15.554f, 5.263f)
            horizontalLineTo(19f)
            curveTo(20.105f, 5.263f, 21f, 6.158f, 21f, 7.263f)
            verticalLineTo(9.578f)
            curveTo(21f, 10.614f, 20.213f, 11.466f, 19.204f, 11.568f)
            lineTo(19.174f, 11.569f)
            verticalLineTo(18f)
            curveTo(19.174f, 19.546f, 17.92f, 20.8f, 16.374f, 20.8f)
            horizontalLineTo(4.624f)
            curveTo(3.078f, 20.8f, 1.824f, 19.546f, 1.824f, 18f)
            verticalLineTo(11.569f)
            lineTo(1.796f, 11.568f)
            curveTo(0.787f, 11.466f, 0f, 10.614f, 0f, 9.578f)
            verticalLineTo(7.263f)
            curveTo(0f, 6.158f, 0.895f, 5.263f, 2f, 5.263f)
            horizontalLineTo(5.446f)
            curveTo(4.998f, 4.738f, 4.725f, 4.06f, 4.725f, 3.315f)
            verticalLineTo(3f)
            curveTo(4.725f, 1.395f, 5.985f, 0.084f, 7.57f, 0.004f)
            lineTo(7.725f, 0f)
            horizontalLineTo(8.024f)
            close()
            // This and each following contour run opposite to the outer one, so the non-zero rule
            // cuts them out; reversing one would fill that area solid. This opening starts at x
            // 3.424, leaving a wall of 3.424 − 1.824 = 1.6 units.
            moveTo(3.424f, 18f)
            curveTo(3.424f, 18.663f, 3.961f, 19.2f, 4.624f, 19.2f)
            horizontalLineTo(9.699f)
            verticalLineTo(11.578f)
            horizontalLineTo(3.424f)
            verticalLineTo(18f)
            close()
            // This opening starts at x 11.299, so 11.299 − 9.699 = 1.6 units stay filled as a
            // vertical bar centred on x 10.5.
            moveTo(11.299f, 19.2f)
            horizontalLineTo(16.374f)
            curveTo(17.037f, 19.2f, 17.574f, 18.663f, 17.574f, 18f)
            verticalLineTo(11.578f)
            horizontalLineTo(11.299f)
            verticalLineTo(19.2f)
            close()
            // The two band openings end at y 9.979 and the lower ones begin at 11.578, leaving a
            // 1.6-unit horizontal bar between them.
            moveTo(2f, 6.862f)
            curveTo(1.779f, 6.862f, 1.6f, 7.042f, 1.6f, 7.263f)
            verticalLineTo(9.578f)
            curveTo(1.6f, 9.799f, 1.779f, 9.979f, 2f, 9.979f)
            horizontalLineTo(9.699f)
            verticalLineTo(6.862f)
            horizontalLineTo(2f)
            close()
            moveTo(11.299f, 9.979f)
            horizontalLineTo(19f)
            curveTo(19.221f, 9.979f, 19.4f, 9.799f, 19.4f, 9.578f)
            verticalLineTo(7.263f)
            curveTo(19.4f, 7.042f, 19.221f, 6.862f, 19f, 6.862f)
            horizontalLineTo(11.299f)
            verticalLineTo(9.979f)
            close()
            // The last two openings hollow the top loops; their edges at y 1.6 again leave 1.6
            // units filled.
            moveTo(12.976f, 1.6f)
            curveTo(12.202f, 1.6f, 11.575f, 2.227f, 11.575f, 3f)
            verticalLineTo(4.716f)
            horizontalLineTo(13.275f)
            curveTo(14.049f, 4.716f, 14.676f, 4.089f, 14.676f, 3.315f)
            verticalLineTo(3f)
            curveTo(14.676f, 2.227f, 14.049f, 1.6f, 13.275f, 1.6f)
            horizontalLineTo(12.976f)
            close()
            moveTo(7.725f, 1.6f)
            curveTo(6.951f, 1.6f, 6.324f, 2.227f, 6.324f, 3f)
            verticalLineTo(3.315f)
            curveTo(6.324f, 4.089f, 6.951f, 4.716f, 7.725f, 4.716f)
            horizontalLineTo(9.425f)
            verticalLineTo(3f)
            curveTo(9.425f, 2.227f, 8.798f, 1.6f, 8.024f, 1.6f)
            horizontalLineTo(7.725f)
            close()
        }
    }.build()
}
