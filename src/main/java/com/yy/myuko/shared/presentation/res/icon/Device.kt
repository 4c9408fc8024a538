/*
 * Defines the 16-by-16 device glyph as a lazily built ImageVector: the lazy delegate runs the
 * builder on the first read and hands back that instance on every later read, and
 * LazyThreadSafetyMode.NONE means the first build takes no lock. One path filled at 0.46 alpha
 * holds three closed subpaths: a base bar, the outer screen edge and the screen's cut-out.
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

public val AppIcons.Device: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "Device", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
        viewportWidth = 16.0f, viewportHeight = 16.0f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF1A1A1A)), fillAlpha = 0.46f, stroke = null,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Base bar: x 2.15 to 13.85, y 14.4 to 15.6, with half-round ends.
            moveTo(13.25f, 14.4f)
            curveTo(13.581f, 14.4f, 13.85f, 14.669f, 13.85f, 15.0f)
            curveTo(13.85f, 15.331f, 13.581f, 15.6f, 13.25f, 15.6f)
            horizontalLineTo(2.75f)
            curveTo(2.419f, 15.6f, 2.15f, 15.331f, 2.15f, 15.0f)
            curveTo(2.15f, 14.669f, 2.419f, 14.4f, 2.75f, 14.4f)
            horizontalLineTo(13.25f)
            close()
            // Outer screen edge: a rectangle from 0.4 to 15.6 by 0.4 to 12.6 with corner radius
            // 1.6, traced clockwise on screen.
            moveTo(14.0f, 0.4f)
            curveTo(14.884f, 0.4f, 15.6f, 1.116f, 15.6f, 2.0f)
            verticalLineTo(11.0f)
            curveTo(15.6f, 11.884f, 14.884f, 12.6f, 14.0f, 12.6f)
            horizontalLineTo(2.0f)
            curveTo(1.116f, 12.6f, 0.4f, 11.884f, 0.4f, 11.0f)
            verticalLineTo(2.0f)
            curveTo(0.4f, 1.116f, 1.116f, 0.4f, 2.0f, 0.4f)
            horizontalLineTo(14.0f)
            close()
            // Inner edge, inset 1.2 with corner radius 0.4 and traced counterclockwise, so the
            // non-zero fill leaves only a 1.2-wide frame.
            moveTo(2.0f, 1.6f)
            curveTo(1.779f, 1.6f, 1.6f, 1.779f, 1.6f, 2.0f)
            verticalLineTo(11.0f)
            curveTo(1.6f, 11.221f, 1.779f, 11.4f, 2.0f, 11.4f)
            horizontalLineTo(14.0f)
            curveTo(14.221f, 11.4f, 14.4f, 11.221f, 14.4f, 11.0f)
            verticalLineTo(2.0f)
            curveTo(14.4f, 1.779f, 14.221f, 1.6f, 14.0f, 1.6f)
            horizontalLineTo(2.0f)
            close()
        }
    }.build()
}
