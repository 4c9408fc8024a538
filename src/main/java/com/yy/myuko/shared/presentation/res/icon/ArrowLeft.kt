/*
 * Provides the ArrowLeft icon, a left-pointing chevron built on the first read of
 * AppIcons.arrowLeft and cached in a private var. Unlike the square icons, its viewport is 8.4002
 * by 15.4002 while its default size is 8 by 14 dp. The drawing is therefore scaled by about 0.952
 * across and 0.909 down, so it is squeezed slightly more vertically. The tip sits near x 0 at y
 * 7.7, and the arms reach about x 8.2 at the top and bottom.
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

val AppIcons.arrowLeft: ImageVector
    get() {
        if (_ArrowLeft != null) return _ArrowLeft!!
        _ArrowLeft = ImageVector.Builder(
            name = "ArrowLeft",
            defaultWidth = 8.dp, defaultHeight = 14.dp,
            viewportWidth = 8.4002f, viewportHeight = 15.4002f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Some control points go to -0.0683, just outside the viewport, to round the tip
                // and the arm ends.
                moveTo(8.1952f, 0.205f)
                curveTo(7.9219f, -0.0683f, 7.4784f, -0.0683f, 7.205f, 0.205f)
                lineTo(0.205f, 7.205f)
                curveTo(-0.0683f, 7.4784f, -0.0683f, 7.9219f, 0.205f, 8.1953f)
                lineTo(7.205f, 15.1953f)
                curveTo(7.4784f, 15.4685f, 7.9219f, 15.4685f, 8.1952f, 15.1953f)
                curveTo(8.4686f, 14.9219f, 8.4685f, 14.4784f, 8.1952f, 14.205f)
                lineTo(1.6904f, 7.7001f)
                lineTo(8.1952f, 1.1953f)
                curveTo(8.4686f, 0.9219f, 8.4685f, 0.4784f, 8.1952f, 0.205f)
                close()
            }
        }.build()
        return _ArrowLeft!!
    }

@Suppress("ObjectPropertyName")
private var _ArrowLeft: ImageVector? = null
