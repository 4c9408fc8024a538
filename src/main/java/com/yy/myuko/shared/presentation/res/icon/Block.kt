/*
 * Provides a 16 by 16 figure: a ring-shaped head with a curved shoulder stroke and, at the lower
 * right, a circle crossed by a diagonal bar. The getter builds the image on the first read and
 * keeps it in a private backing field. The holes come from subpaths wound opposite to the shapes
 * around them, which the default non-zero fill rule subtracts.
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

val AppIcons.Block: ImageVector
    get() {
        if (_block != null) {
            return _block!!
        }
        // Building happens only on this branch. Each later read returns the stored instance.
        _block = ImageVector.Builder(
            name = "Block",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // A head disc of radius about 4.1, centered at (7.84, 4.5). Its outline continues
                // into the shoulder: an inner arc of radius 6.4 around (8, 15) runs from (8, 8.6)
                // down to (1.6, 15), then a round cap of radius 0.6 sits at (1, 15), and an outer
                // curve returns up to (5.46, 7.84).
                moveTo(7.8418f, 0.4004f)
                curveTo(10.1062f, 0.4004f, 11.9414f, 2.2356f, 11.9414f, 4.5f)
                curveTo(11.9414f, 6.695f, 10.217f, 8.4869f, 8.0488f, 8.5947f)
                curveTo(8.0327f, 8.596f, 8.0165f, 8.5996f, 8f, 8.5996f)
                curveTo(4.4654f, 8.5996f, 1.5996f, 11.4654f, 1.5996f, 15f)
                curveTo(1.5996f, 15.3314f, 1.3314f, 15.5996f, 1f, 15.5996f)
                curveTo(0.6686f, 15.5996f, 0.4004f, 15.3314f, 0.4004f, 15f)
                curveTo(0.4004f, 11.6935f, 2.5119f, 8.8811f, 5.46f, 7.836f)
                curveTo(4.4203f, 7.0924f, 3.7422f, 5.8758f, 3.7422f, 4.5f)
                curveTo(3.7422f, 2.2356f, 5.5774f, 0.4004f, 7.8418f, 0.4004f)
                close()
                // A badge disc centered at (12.5, 12.5) with radius 3.1.
                moveTo(12.5f, 9.4004f)
                curveTo(14.2121f, 9.4004f, 15.5996f, 10.7879f, 15.5996f, 12.5f)
                curveTo(15.5996f, 14.2121f, 14.2121f, 15.5996f, 12.5f, 15.5996f)
                curveTo(10.7879f, 15.5996f, 9.4004f, 14.2121f, 9.4004f, 12.5f)
                curveTo(9.4004f, 10.7879f, 10.7879f, 9.4004f, 12.5f, 9.4004f)
                close()
                // This D-shape and the next one are each bounded by an arc of radius 1.9 and a
                // chord. Both wind opposite to the disc, so they become holes. What remains is a
                // ring 1.2 wide and a diagonal bar about 1.2 wide between the chords x + y = 24.15
                // and x + y = 25.85.
                moveTo(11.6494f, 14.1973f)
                curveTo(11.9056f, 14.3259f, 12.1939f, 14.4004f, 12.5f, 14.4004f)
                curveTo(13.5494f, 14.4004f, 14.4004f, 13.5494f, 14.4004f, 12.5f)
                curveTo(14.4004f, 12.1939f, 14.3259f, 11.9056f, 14.1973f, 11.6494f)
                lineTo(11.6494f, 14.1973f)
                close()
                moveTo(12.5f, 10.5996f)
                curveTo(11.4507f, 10.5996f, 10.5996f, 11.4507f, 10.5996f, 12.5f)
                curveTo(10.5996f, 12.8057f, 10.6735f, 13.0937f, 10.8018f, 13.3496f)
                lineTo(13.3496f, 10.8018f)
                curveTo(13.0937f, 10.6735f, 12.8057f, 10.5996f, 12.5f, 10.5996f)
                close()
                // An inner circle of radius 2.9 at the head's center, wound opposite to the head,
                // turns the head into a ring 1.2 wide.
                moveTo(7.8418f, 1.5996f)
                curveTo(6.2402f, 1.5996f, 4.9414f, 2.8984f, 4.9414f, 4.5f)
                curveTo(4.9414f, 6.1016f, 6.2402f, 7.4004f, 7.8418f, 7.4004f)
                curveTo(9.4434f, 7.4004f, 10.7422f, 6.1016f, 10.7422f, 4.5f)
                curveTo(10.7422f, 2.8984f, 9.4434f, 1.5996f, 7.8418f, 1.5996f)
                close()
            }
        }.build()
        return _block!!
    }

/**
 * Null until Block is first read.
 */
private var _block: ImageVector? = null
