/*
 * Builds the reply icon as a Compose ImageVector on the first read of AppIcons.Reply and caches it
 * in the private _Reply for later reads. It draws a rounded rectangle with a tail at its lower
 * left and three short bars inside, using five subpaths under the default nonzero fill rule.
 * Contour direction alone decides which regions are filled and which are left as holes.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Reply: ImageVector
    get() {
        if (_Reply != null) {
            return _Reply!!
        }
        _Reply = ImageVector.Builder(
            name = "Reply",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                // The outer contour runs clockwise from the top-right corner; the tail leaves the
                // bottom edge at x 7.8086 and comes back at x 3.5498.
                moveTo(15.0f, 0.4004f)
                curveTo(15.3314f, 0.4004f, 15.5996f, 0.6686f, 15.5996f, 1.0f)
                verticalLineTo(13.0f)
                curveTo(15.5996f, 13.3314f, 15.3314f, 13.5996f, 15.0f, 13.5996f)
                horizontalLineTo(7.8086f)
                lineTo(4.4473f, 15.5205f)
                curveTo(4.2616f, 15.6266f, 4.0336f, 15.6259f, 3.8486f, 15.5186f)
                curveTo(3.6639f, 15.4112f, 3.5498f, 15.2138f, 3.5498f, 15.0f)
                verticalLineTo(13.5996f)
                horizontalLineTo(1.0f)
                curveTo(0.6686f, 13.5996f, 0.4004f, 13.3314f, 0.4004f, 13.0f)
                verticalLineTo(1.0f)
                curveTo(0.4004f, 0.6686f, 0.6686f, 0.4004f, 1.0f, 0.4004f)
                horizontalLineTo(15.0f)
                close()
                // The inner contour runs counter-clockwise, so it nets zero with the outer contour
                // and becomes a hole. Its edges at 1.5996 and 14.4004 sit 1.1992 inside the outer
                // edges.
                moveTo(1.5996f, 12.4004f)
                horizontalLineTo(4.1504f)
                curveTo(4.4816f, 12.4006f, 4.75f, 12.6688f, 4.75f, 13.0f)
                // Dipping to y 13.9658 extends the hole into the tail, so the tail is drawn as an
                // outline rather than as a solid shape.
                verticalLineTo(13.9658f)
                lineTo(7.3525f, 12.4795f)
                lineTo(7.4229f, 12.4453f)
                curveTo(7.4948f, 12.4159f, 7.5722f, 12.4004f, 7.6504f, 12.4004f)
                horizontalLineTo(14.4004f)
                verticalLineTo(1.5996f)
                horizontalLineTo(1.5996f)
                verticalLineTo(12.4004f)
                close()
                // Each of the three bars is 1.2002 wide and 2.3994 tall, centred at x 4.5, 8 and
                // 11.5, so they are 3.5 apart. They are traced clockwise like the outer contour,
                // so inside the hole their winding is 1 and they fill.
                moveTo(4.5f, 5.7998f)
                curveTo(4.8314f, 5.7998f, 5.1006f, 6.0681f, 5.1006f, 6.3994f)
                verticalLineTo(7.5996f)
                curveTo(5.1005f, 7.9309f, 4.8313f, 8.1992f, 4.5f, 8.1992f)
                curveTo(4.1688f, 8.1991f, 3.9005f, 7.9308f, 3.9004f, 7.5996f)
                verticalLineTo(6.3994f)
                curveTo(3.9004f, 6.0681f, 4.1687f, 5.7999f, 4.5f, 5.7998f)
                close()
                moveTo(8.0f, 5.7998f)
                curveTo(8.3314f, 5.7998f, 8.6006f, 6.0681f, 8.6006f, 6.3994f)
                verticalLineTo(7.5996f)
                curveTo(8.6005f, 7.9309f, 8.3313f, 8.1992f, 8.0f, 8.1992f)
                curveTo(7.6688f, 8.1991f, 7.4005f, 7.9308f, 7.4004f, 7.5996f)
                verticalLineTo(6.3994f)
                curveTo(7.4004f, 6.0681f, 7.6687f, 5.7999f, 8.0f, 5.7998f)
                close()
                moveTo(11.5f, 5.7998f)
                curveTo(11.8314f, 5.7998f, 12.1006f, 6.0681f, 12.1006f, 6.3994f)
                verticalLineTo(7.5996f)
                curveTo(12.1005f, 7.9309f, 11.8313f, 8.1992f, 11.5f, 8.1992f)
                curveTo(11.1688f, 8.1991f, 10.9005f, 7.9308f, 10.9004f, 7.5996f)
                verticalLineTo(6.3994f)
                curveTo(10.9004f, 6.0681f, 11.1687f, 5.7999f, 11.5f, 5.7998f)
                close()
            }
        }.build()
        return _Reply!!
    }

private var _Reply: ImageVector? = null
