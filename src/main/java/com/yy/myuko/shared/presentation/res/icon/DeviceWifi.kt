/*
 * Defines the 20-by-20 screen-with-arcs glyph as a lazily built ImageVector, created once on the
 * first read without a lock. One path filled at 0.66 alpha holds five closed subpaths, and the
 * default non-zero fill rule decides what shows: the screen cut-out is wound against the outer
 * outline, while the dot and both arc bands inside it are wound to fill again.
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
import kotlin.LazyThreadSafetyMode

val AppIcons.DeviceWifi: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "DeviceWifi", defaultWidth = 20.0.dp, defaultHeight = 20.0.dp,
        viewportWidth = 20.0f, viewportHeight = 20.0f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF1A1A1A)), fillAlpha = 0.66f, stroke = null,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Outer edge: a rectangle from 0.5 to 19.5 by 0.5 to 15.425 with corner radius 2.625,
            // plus a neck from x 9.25 to 10.751 and a foot bar from x 4.39 to 15.612 between y
            // 17.76 and 19.26, all as one clockwise contour.
            moveTo(16.875f, 0.5f)
            curveTo(18.325f, 0.501f, 19.5f, 1.675f, 19.5f, 3.125f)
            verticalLineTo(12.799f)
            curveTo(19.5f, 14.249f, 18.325f, 15.425f, 16.875f, 15.425f)
            horizontalLineTo(10.751f)
            verticalLineTo(17.76f)
            horizontalLineTo(14.861f)
            curveTo(15.275f, 17.76f, 15.611f, 18.096f, 15.612f, 18.51f)
            curveTo(15.612f, 18.924f, 15.275f, 19.26f, 14.861f, 19.26f)
            horizontalLineTo(5.139f)
            curveTo(4.725f, 19.26f, 4.39f, 18.924f, 4.39f, 18.51f)
            curveTo(4.39f, 18.096f, 4.725f, 17.76f, 5.139f, 17.76f)
            horizontalLineTo(9.25f)
            verticalLineTo(15.425f)
            horizontalLineTo(3.125f)
            curveTo(1.675f, 15.425f, 0.5f, 14.249f, 0.5f, 12.799f)
            verticalLineTo(3.125f)
            curveTo(0.5f, 1.675f, 1.675f, 0.5f, 3.125f, 0.5f)
            horizontalLineTo(16.875f)
            close()
            // Screen cut-out, x 2 to 18 by y 2 to 13.925, traced counterclockwise so it cancels
            // the outline and leaves a 1.5-wide bezel.
            moveTo(3.125f, 2.0f)
            curveTo(2.504f, 2.0f, 2.0f, 2.504f, 2.0f, 3.125f)
            verticalLineTo(12.799f)
            curveTo(2.0f, 13.42f, 2.504f, 13.925f, 3.125f, 13.925f)
            horizontalLineTo(16.875f)
            curveTo(17.496f, 13.925f, 17.999f, 13.42f, 17.999f, 12.799f)
            verticalLineTo(3.125f)
            curveTo(17.999f, 2.504f, 17.496f, 2.0f, 16.875f, 2.0f)
            horizontalLineTo(3.125f)
            close()
            // Dot with a radius of about 0.86, centred at (10, 11.224), drawn as four clockwise
            // curves, so it fills again inside the cut-out, where the net winding is zero.
            moveTo(10.0f, 10.36f)
            curveTo(10.477f, 10.36f, 10.864f, 10.747f, 10.864f, 11.224f)
            curveTo(10.864f, 11.702f, 10.477f, 12.089f, 10.0f, 12.089f)
            curveTo(9.523f, 12.089f, 9.136f, 11.702f, 9.136f, 11.224f)
            curveTo(9.136f, 10.747f, 9.523f, 10.36f, 10.0f, 10.36f)
            close()
            // Inner arc band: the upper edge bows upward between ends at y 8.89, the lower edge
            // runs back beneath it, and both ends get rounded caps, all wound clockwise like the
            // dot.
            moveTo(6.849f, 8.89f)
            curveTo(8.579f, 6.969f, 11.42f, 6.969f, 13.149f, 8.89f)
            curveTo(13.426f, 9.198f, 13.402f, 9.673f, 13.094f, 9.95f)
            curveTo(12.787f, 10.227f, 12.312f, 10.202f, 12.035f, 9.894f)
            curveTo(10.901f, 8.634f, 9.099f, 8.635f, 7.965f, 9.894f)
            curveTo(7.688f, 10.202f, 7.213f, 10.227f, 6.906f, 9.95f)
            curveTo(6.598f, 9.673f, 6.572f, 9.198f, 6.849f, 8.89f)
            close()
            // Outer arc band, built the same way with its ends at y 6.545 and a higher bow.
            moveTo(4.905f, 6.545f)
            curveTo(7.708f, 3.43f, 12.29f, 3.43f, 15.094f, 6.545f)
            curveTo(15.371f, 6.853f, 15.346f, 7.327f, 15.038f, 7.604f)
            curveTo(14.73f, 7.881f, 14.257f, 7.856f, 13.979f, 7.549f)
            curveTo(11.772f, 5.096f, 8.228f, 5.096f, 6.021f, 7.549f)
            curveTo(5.743f, 7.857f, 5.269f, 7.881f, 4.961f, 7.604f)
            curveTo(4.653f, 7.327f, 4.628f, 6.853f, 4.905f, 6.545f)
            close()
        }
    }.build()
}
