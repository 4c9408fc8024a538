/*
 * Builds a 16 by 16 dp icon on the first read of AppIcons.Video, stores it in a file-private
 * field, and returns that same instance on every later read. The icon is one path with four
 * subpaths. An outer outline draws a rounded box with a wedge on its right, and an inner outline
 * cuts it down to a thin frame. Two circles leave a ring. The cutouts come from the default
 * nonzero fill rule, because each inner subpath winds the opposite way to its outer one.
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

/**
 * Holds the built icon. It is null only until the getter first runs, and nothing in this file
 * clears it.
 */
private var _Video: ImageVector? = null

val AppIcons.Video: ImageVector
    get() {
        // Returning the stored instance means the builder runs once, not on every read.
        if (_Video != null) {
            return _Video!!
        }
        // Viewport units map one to one onto dp at the default size, so a coordinate of 12.8 lands
        // 12.8 dp from the left edge.
        _Video = ImageVector.Builder(
            name = "Video",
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
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The outer outline runs clockwise on screen. It is a box from x 0.4 to 12.8 and y
                // 1.4 to 14.6 with rounded corners, plus a wedge that widens out to x 15.6 between
                // y 3.875 and 12.5.
                moveTo(11.5f, 1.4004f)
                curveTo(12.2563f, 1.4004f, 12.7998f, 2.0441f, 12.7998f, 2.75f)
                verticalLineTo(4.8731f)
                lineTo(14.624f, 3.4072f)
                curveTo(14.804f, 3.2626f, 15.0516f, 3.2342f, 15.2598f, 3.334f)
                curveTo(15.4678f, 3.4339f, 15.5996f, 3.6443f, 15.5996f, 3.875f)
                verticalLineTo(12.5f)
                curveTo(15.5996f, 12.7307f, 15.4678f, 12.9412f, 15.2598f, 13.041f)
                curveTo(15.0516f, 13.1408f, 14.804f, 13.1124f, 14.624f, 12.9678f)
                lineTo(12.7998f, 11.501f)
                verticalLineTo(13.25f)
                curveTo(12.7998f, 13.9559f, 12.2563f, 14.5996f, 11.5f, 14.5996f)
                horizontalLineTo(1.7002f)
                curveTo(0.9439f, 14.5996f, 0.4004f, 13.9559f, 0.4004f, 13.25f)
                verticalLineTo(2.75f)
                curveTo(0.4004f, 2.0441f, 0.9439f, 1.4004f, 1.7002f, 1.4004f)
                horizontalLineTo(11.5f)
                close()
                // The inner outline runs the other way round, so the nonzero rule subtracts it.
                // Its left side at x 1.6 against the outer 0.4 leaves walls 1.2 units thick, and
                // its bulge out to x 14.4 hollows the wedge as well.
                moveTo(1.7002f, 2.5996f)
                curveTo(1.6866f, 2.5996f, 1.6662f, 2.6047f, 1.6436f, 2.6289f)
                curveTo(1.6203f, 2.6539f, 1.5996f, 2.6953f, 1.5996f, 2.75f)
                verticalLineTo(13.25f)
                curveTo(1.5996f, 13.3047f, 1.6203f, 13.3462f, 1.6436f, 13.3711f)
                curveTo(1.6662f, 13.3953f, 1.6865f, 13.4004f, 1.7002f, 13.4004f)
                horizontalLineTo(11.5f)
                curveTo(11.5137f, 13.4004f, 11.534f, 13.3953f, 11.5566f, 13.3711f)
                curveTo(11.5799f, 13.3462f, 11.5996f, 13.3047f, 11.5996f, 13.25f)
                verticalLineTo(10.25f)
                curveTo(11.5996f, 10.0192f, 11.7324f, 9.8088f, 11.9404f, 9.709f)
                curveTo(12.1486f, 9.6092f, 12.3962f, 9.6376f, 12.5762f, 9.7822f)
                lineTo(14.4004f, 11.2481f)
                verticalLineTo(5.126f)
                lineTo(12.5762f, 6.5928f)
                curveTo(12.3962f, 6.7374f, 12.1486f, 6.7658f, 11.9404f, 6.666f)
                curveTo(11.7324f, 6.5662f, 11.5996f, 6.3558f, 11.5996f, 6.125f)
                verticalLineTo(2.75f)
                curveTo(11.5996f, 2.6954f, 11.5799f, 2.6539f, 11.5566f, 2.6289f)
                curveTo(11.534f, 2.6047f, 11.5137f, 2.5996f, 11.5f, 2.5996f)
                horizontalLineTo(1.7002f)
                close()
                // Outer circle centred at (5.3, 6.3) with radius 2.4 (7.7 minus 5.3), built from
                // four cubic arcs running clockwise.
                moveTo(5.2998f, 3.9004f)
                curveTo(6.6252f, 3.9004f, 7.7001f, 4.9744f, 7.7002f, 6.2998f)
                curveTo(7.7002f, 7.6253f, 6.6253f, 8.7002f, 5.2998f, 8.7002f)
                curveTo(3.9744f, 8.7001f, 2.9004f, 7.6252f, 2.9004f, 6.2998f)
                curveTo(2.9005f, 4.9745f, 3.9745f, 3.9005f, 5.2998f, 3.9004f)
                close()
                // Inner circle on the same centre with radius 1.2, traced counter-clockwise so it
                // punches a hole and leaves a ring 1.2 units wide.
                moveTo(5.2998f, 5.0996f)
                curveTo(4.6372f, 5.0997f, 4.0997f, 5.6372f, 4.0996f, 6.2998f)
                curveTo(4.0996f, 6.9625f, 4.6372f, 7.4999f, 5.2998f, 7.5f)
                curveTo(5.9626f, 7.5f, 6.5f, 6.9626f, 6.5f, 6.2998f)
                curveTo(6.4999f, 5.6372f, 5.9625f, 5.0996f, 5.2998f, 5.0996f)
                close()
            }
        }.build()
        // The field is non-null here because it was assigned just above.
        return _Video!!
    }
