/*
 * Defines an 11 by 10 vector icon of two right-pointing chevrons side by side, drawn as one filled
 * path and built lazily. On the first read the AppIcons getter builds the ImageVector and stores
 * it in the file-private field. Every later read finds the field set and returns that same
 * instance, so the path is built only once.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.DoubleArrows: ImageVector
    get() {
        if (_DoubleArrows != null) {
            return _DoubleArrows!!
        }
        // The viewport and the default size use the same numbers, so one path unit renders as one
        // dp.
        _DoubleArrows = Builder(
            name = "DoubleArrows", defaultWidth =
            11.0.dp, defaultHeight = 10.0.dp, viewportWidth = 11.0f, viewportHeight =
            10.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF00D5FF)), stroke = null, strokeLineWidth =
                0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                4.0f, pathFillType = DefaultFillType
            ) {
                // First chevron: a rounded V whose tip sits near x 5.02 and whose inner notch is
                // at (3.752, 4.6).
                moveTo(0.176f, 0.176f)
                curveTo(0.41f, -0.059f, 0.789f, -0.059f, 1.023f, 0.176f)
                lineTo(5.023f, 4.176f)
                curveTo(5.258f, 4.41f, 5.258f, 4.789f, 5.023f, 5.023f)
                lineTo(1.023f, 9.023f)
                curveTo(0.789f, 9.258f, 0.41f, 9.258f, 0.176f, 9.023f)
                curveTo(-0.059f, 8.789f, -0.059f, 8.41f, 0.176f, 8.176f)
                lineTo(3.752f, 4.6f)
                lineTo(0.176f, 1.023f)
                curveTo(-0.059f, 0.789f, -0.059f, 0.41f, 0.176f, 0.176f)
                close()
                // The second chevron is the first one moved right by exactly 5 units. For example,
                // 0.176 becomes 5.176 and the notch at 3.752 becomes 8.752, so edits to one
                // chevron need the same offsets in the other.
                moveTo(5.176f, 0.176f)
                curveTo(5.41f, -0.059f, 5.789f, -0.059f, 6.023f, 0.176f)
                lineTo(10.023f, 4.176f)
                curveTo(10.258f, 4.41f, 10.258f, 4.789f, 10.023f, 5.023f)
                lineTo(6.023f, 9.023f)
                curveTo(5.789f, 9.258f, 5.41f, 9.258f, 5.176f, 9.023f)
                curveTo(4.941f, 8.789f, 4.941f, 8.41f, 5.176f, 8.176f)
                lineTo(8.752f, 4.6f)
                lineTo(5.176f, 1.023f)
                curveTo(4.941f, 0.789f, 4.941f, 0.41f, 5.176f, 0.176f)
                close()
            }
        }
            .build()
        return _DoubleArrows!!
    }

private var _DoubleArrows: ImageVector? = null
