/*
 * Provides the ArrowDownSmall icon on a 16 by 16 dp canvas, built on the first read of
 * AppIcons.arrowDownSmall and then served from a private cache. It is a smaller downward chevron
 * whose arms span only about x 3.34 to 12.66. The inner corner sits at (8, 9.152) and the outer
 * tip near (8, 10.6). The arms are about 1.2 units thick: x + y runs from 17.152 to 18.848 across
 * the right arm, and that 1.696 gap divided by the square root of 2 is about 1.2.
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

val AppIcons.arrowDownSmall: ImageVector
    get() {
        if (_ArrowDownSmall != null) return _ArrowDownSmall!!
        _ArrowDownSmall = ImageVector.Builder(
            name = "ArrowDownSmall",
            defaultWidth = 16.dp, defaultHeight = 16.dp,
            viewportWidth = 16f, viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 0.46f,
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(3.576f, 6.424f)
                curveTo(3.342f, 6.19f, 3.342f, 5.811f, 3.576f, 5.576f)
                curveTo(3.81f, 5.342f, 4.189f, 5.342f, 4.424f, 5.576f)
                lineTo(8.0f, 9.152f)
                lineTo(11.576f, 5.576f)
                curveTo(11.811f, 5.342f, 12.189f, 5.342f, 12.424f, 5.576f)
                curveTo(12.658f, 5.811f, 12.658f, 6.19f, 12.424f, 6.424f)
                lineTo(8.424f, 10.424f)
                curveTo(8.189f, 10.658f, 7.81f, 10.658f, 7.576f, 10.424f)
                lineTo(3.576f, 6.424f)
                close()
            }
        }.build()
        return _ArrowDownSmall!!
    }

@Suppress("ObjectPropertyName")
private var _ArrowDownSmall: ImageVector? = null
