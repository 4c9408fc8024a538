/*
 * Provides the ArrowDown icon, a downward chevron on a 16 by 16 dp canvas, built on the first read
 * of AppIcons.arrowDown and cached in a private var. The path is the filled outline of two arms
 * about 1.4 units thick. For example, the right arm's outer edge lies on x + y = 20.49 and its
 * inner edge on x + y = 18.51, and 1.98 divided by the square root of 2 is about 1.4. The arms
 * meet at an outer tip near (8, 12.2) and an inner corner at (8.0001, 10.5099).
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.arrowDown: ImageVector
    get() {
        if (_ArrowDown != null) return _ArrowDown!!
        _ArrowDown = ImageVector.Builder(
            name = "ArrowDown",
            defaultWidth = 16.dp, defaultHeight = 16.dp,
            viewportWidth = 16f, viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 0.66f,
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.505f, 4.005f)
                curveTo(14.7784f, 3.7316f, 15.2219f, 3.7316f, 15.4953f, 4.005f)
                curveTo(15.7685f, 4.2784f, 15.7686f, 4.7219f, 15.4953f, 4.9952f)
                lineTo(8.4953f, 11.9953f)
                curveTo(8.2219f, 12.2686f, 7.7784f, 12.2685f, 7.505f, 11.9953f)
                lineTo(0.505f, 4.9953f)
                curveTo(0.2316f, 4.7219f, 0.2316f, 4.2784f, 0.505f, 4.005f)
                curveTo(0.7784f, 3.7316f, 1.2219f, 3.7316f, 1.4953f, 4.005f)
                lineTo(8.0001f, 10.5099f)
                lineTo(14.505f, 4.005f)
                close()
            }
        }.build()
        return _ArrowDown!!
    }

@Suppress("ObjectPropertyName")
private var _ArrowDown: ImageVector? = null
