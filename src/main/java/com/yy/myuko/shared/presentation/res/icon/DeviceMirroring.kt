/*
 * Defines the 20-by-20 mirroring glyph as a lazily built ImageVector, built on the first read
 * without a lock and reused afterwards. A single path filled at 0.66 alpha holds four closed
 * subpaths: a peaked stand, a frame open at the bottom, and a T-shaped and a V-shaped glyph inside
 * the frame. Each subpath is one outline with no separate cut-out, so winding direction does not
 * decide which areas fill.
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

val AppIcons.DeviceMirroring: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "DeviceMirroring", defaultWidth = 20.0.dp, defaultHeight = 20.0.dp,
        viewportWidth = 20.0f, viewportHeight = 20.0f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF1A1A1A)), fillAlpha = 0.66f, stroke = null,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Stand: an inverted V peaking near (10, 15.5), with legs ending near (5.6, 19.2) and
            // (14.4, 19.2) and the inner notch at (10, 17.15); the curves round the leg tips.
            moveTo(9.584f, 15.626f)
            curveTo(9.836f, 15.458f, 10.164f, 15.458f, 10.416f, 15.626f)
            lineTo(14.166f, 18.126f)
            curveTo(14.511f, 18.356f, 14.604f, 18.822f, 14.374f, 19.166f)
            curveTo(14.144f, 19.511f, 13.678f, 19.604f, 13.334f, 19.374f)
            lineTo(10.0f, 17.151f)
            lineTo(6.666f, 19.374f)
            curveTo(6.322f, 19.604f, 5.856f, 19.511f, 5.626f, 19.166f)
            curveTo(5.397f, 18.822f, 5.489f, 18.356f, 5.834f, 18.126f)
            lineTo(9.584f, 15.626f)
            close()
            // Frame: one contour walks the outer edge (x 0.5 to 19.5 from y 0.5) and the inner
            // edge (x 2 to 18 from y 2) in a single pass, leaving the bottom open between x 5.5
            // and 14.5, where the stand's peak rises, with short tabs from y 15.5 to 17 closing
            // each side.
            moveTo(17.875f, 0.5f)
            curveTo(18.885f, 0.5f, 19.5f, 1.421f, 19.5f, 2.284f)
            verticalLineTo(16.25f)
            curveTo(19.5f, 16.664f, 19.164f, 17.0f, 18.75f, 17.0f)
            horizontalLineTo(15.25f)
            curveTo(14.836f, 17.0f, 14.5f, 16.664f, 14.5f, 16.25f)
            curveTo(14.5f, 15.836f, 14.836f, 15.5f, 15.25f, 15.5f)
            horizontalLineTo(18.0f)
            verticalLineTo(2.284f)
            // These small curves, mirrored at the other inner corner, round the inner top corners
            // far more tightly than the outer ones.
            curveTo(18.0f, 2.168f, 17.96f, 2.083f, 17.921f, 2.037f)
            curveTo(17.903f, 2.016f, 17.888f, 2.006f, 17.881f, 2.002f)
            curveTo(17.878f, 2.0f, 17.875f, 2.0f, 17.875f, 2.0f)
            horizontalLineTo(2.125f)
            curveTo(2.125f, 2.0f, 2.123f, 2.0f, 2.119f, 2.002f)
            curveTo(2.112f, 2.006f, 2.097f, 2.016f, 2.079f, 2.037f)
            curveTo(2.04f, 2.083f, 2.0f, 2.168f, 2.0f, 2.284f)
            verticalLineTo(15.5f)
            horizontalLineTo(4.75f)
            curveTo(5.164f, 15.5f, 5.5f, 15.836f, 5.5f, 16.25f)
            curveTo(5.5f, 16.664f, 5.164f, 17.0f, 4.75f, 17.0f)
            horizontalLineTo(1.25f)
            curveTo(0.836f, 17.0f, 0.5f, 16.664f, 0.5f, 16.25f)
            verticalLineTo(2.284f)
            curveTo(0.501f, 1.421f, 1.115f, 0.5f, 2.125f, 0.5f)
            horizontalLineTo(17.875f)
            close()
            // T glyph: a crossbar from x 3.75 to 9.575 between y 6.125 and 7.625, and a 1.5-wide
            // stem from x 5.913 to 7.412 down to y 12.625.
            moveTo(8.824f, 6.125f)
            curveTo(9.239f, 6.125f, 9.575f, 6.461f, 9.575f, 6.875f)
            curveTo(9.575f, 7.289f, 9.239f, 7.625f, 8.824f, 7.625f)
            horizontalLineTo(7.412f)
            verticalLineTo(11.875f)
            curveTo(7.412f, 12.289f, 7.077f, 12.625f, 6.663f, 12.625f)
            curveTo(6.248f, 12.625f, 5.913f, 12.289f, 5.913f, 11.875f)
            verticalLineTo(7.625f)
            horizontalLineTo(4.5f)
            curveTo(4.085f, 7.625f, 3.75f, 7.289f, 3.75f, 6.875f)
            curveTo(3.75f, 6.461f, 4.085f, 6.125f, 4.5f, 6.125f)
            horizontalLineTo(8.824f)
            close()
            // V glyph: arms that start near (11.2, 6.4) and (15.5, 6.4) and meet at about (13.34,
            // 12.6), with the inner notch at (13.336, 9.984).
            moveTo(14.811f, 6.577f)
            curveTo(14.975f, 6.197f, 15.417f, 6.022f, 15.797f, 6.187f)
            curveTo(16.177f, 6.351f, 16.352f, 6.793f, 16.188f, 7.173f)
            lineTo(14.026f, 12.173f)
            curveTo(13.907f, 12.447f, 13.636f, 12.624f, 13.337f, 12.625f)
            curveTo(13.038f, 12.625f, 12.768f, 12.447f, 12.649f, 12.173f)
            lineTo(10.486f, 7.173f)
            curveTo(10.321f, 6.793f, 10.496f, 6.351f, 10.877f, 6.187f)
            curveTo(11.257f, 6.022f, 11.698f, 6.197f, 11.863f, 6.577f)
            lineTo(13.336f, 9.984f)
            lineTo(14.811f, 6.577f)
            close()
        }
    }.build()
}
