/*
 * Supplies a 16 by 16 dp icon as an extension property on AppIcons, built from one filled path on
 * first read and cached in a file-private field that later reads return as the same instance.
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

val AppIcons.Expand: ImageVector
    get() {
        val current = _Expand
        if (current != null) return current
        // The viewport is 16 by 16 units, matching the 16 dp default size, so one path unit draws
        // as one dp.
        return ImageVector.Builder("Expand", 16.dp, 16.dp, 16f, 16f).apply {
            path(fill = SolidColor(Color(4279900698)), fillAlpha = 1f,
                stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f, pathFillType = PathFillType.NonZero) {
                // The first subpath is an L-shaped bar at the lower left, 1.2 units thick (x
                // 1.4004 to 2.5996), running from y 7.4004 down to 14.5996 and then right to x 8,
                // with rounded ends.
                moveTo(2f, 7.4004f)
                curveTo(2.3313f, 7.4004f, 2.5995f, 7.6688f, 2.5996f, 8f)
                verticalLineTo(13.4004f)
                horizontalLineTo(8f)
                curveTo(8.3313f, 13.4004f, 8.5995f, 13.6688f, 8.5996f, 14f)
                curveTo(8.5996f, 14.3314f, 8.3314f, 14.5996f, 8f, 14.5996f)
                horizontalLineTo(2f)
                curveTo(1.6686f, 14.5996f, 1.4004f, 14.3314f, 1.4004f, 14f)
                verticalLineTo(8f)
                curveTo(1.4006f, 7.6688f, 1.6687f, 7.4004f, 2f, 7.4004f)
                close()
                // The second subpath mirrors it at the upper right, along the top to x 8 and down
                // the right side to y 8.5996.
                moveTo(14f, 1.4004f)
                curveTo(14.3314f, 1.4004f, 14.5996f, 1.6686f, 14.5996f, 2f)
                verticalLineTo(8f)
                curveTo(14.5996f, 8.3314f, 14.3314f, 8.5996f, 14f, 8.5996f)
                curveTo(13.6688f, 8.5995f, 13.4004f, 8.3313f, 13.4004f, 8f)
                verticalLineTo(2.5996f)
                horizontalLineTo(8f)
                curveTo(7.6688f, 2.5995f, 7.4004f, 2.3313f, 7.4004f, 2f)
                curveTo(7.4004f, 1.6687f, 7.6688f, 1.4006f, 8f, 1.4004f)
                horizontalLineTo(14f)
                close()
            }
        }.build().also { _Expand = it }
    }

private var _Expand: ImageVector? = null
