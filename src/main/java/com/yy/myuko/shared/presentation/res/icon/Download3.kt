/*
 * Provides a 16 by 16 vector icon of a downward arrow resting above a horizontal bar, with both
 * shapes in one filled path. The getter builds the ImageVector once into the private field and
 * returns that stored value on every later read.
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

public val AppIcons.Download3: ImageVector
    get() {
        if (_Download3 != null) {
            return _Download3!!
        }
        _Download3 = Builder(
            name = "Download3", defaultWidth = 16.0.dp, defaultHeight =
            16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                4.0f, pathFillType = DefaultFillType
            ) {
                // Bar: a capsule from x 4 to x 12 and from y 13.4004 to 14.5996, each end rounded
                // by a pair of curves of about 0.6 units radius.
                moveTo(12.0f, 13.4004f)
                curveTo(12.3314f, 13.4004f, 12.5996f, 13.6686f, 12.5996f, 14.0f)
                curveTo(12.5996f, 14.3314f, 12.3314f, 14.5996f, 12.0f, 14.5996f)
                horizontalLineTo(4.0f)
                curveTo(3.6686f, 14.5996f, 3.4004f, 14.3314f, 3.4004f, 14.0f)
                curveTo(3.4004f, 13.6686f, 3.6686f, 13.4004f, 4.0f, 13.4004f)
                horizontalLineTo(12.0f)
                close()
                // Arrow: the shaft is 1.2 units wide (7.4033 to 8.6025) and runs from its rounded
                // top at y 1.4004 to where the head's arms start near y 9.89. The tip is the curve
                // around (8, 11.93).
                moveTo(8.0029f, 1.4004f)
                curveTo(8.3343f, 1.4004f, 8.6025f, 1.6686f, 8.6025f, 2.0f)
                verticalLineTo(9.8838f)
                lineTo(11.5762f, 6.9102f)
                curveTo(11.8105f, 6.6759f, 12.1895f, 6.6759f, 12.4238f, 6.9102f)
                curveTo(12.6579f, 7.1445f, 12.6581f, 7.5236f, 12.4238f, 7.7578f)
                lineTo(8.4238f, 11.7578f)
                curveTo(8.1896f, 11.9918f, 7.8104f, 11.9918f, 7.5762f, 11.7578f)
                lineTo(3.5762f, 7.7578f)
                curveTo(3.3419f, 7.5236f, 3.3421f, 7.1445f, 3.5762f, 6.9102f)
                curveTo(3.8105f, 6.6759f, 4.1895f, 6.6759f, 4.4238f, 6.9102f)
                lineTo(7.4033f, 9.8897f)
                verticalLineTo(2.0f)
                curveTo(7.4033f, 1.6686f, 7.6716f, 1.4004f, 8.0029f, 1.4004f)
                close()
            }
        }
            .build()
        return _Download3!!
    }

/**
 * Holds the built icon; it stays null until the getter first runs.
 */
private var _Download3: ImageVector? = null
