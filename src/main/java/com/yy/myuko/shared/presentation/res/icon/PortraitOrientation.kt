/*
 * Lazily builds a 16 by 16 dp ImageVector of four L-shaped corner brackets and caches it in a
 * private file-level variable, so only the first read of AppIcons.PortraitOrientation runs the
 * builder. Each bracket is its own closed subpath in one solid, stroke-free path. Together the
 * brackets frame a region about 13.2 units wide, 1.4004 to 14.5996, and 14.2 units tall, 0.9004 to
 * 15.0996.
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

public val AppIcons.PortraitOrientation: ImageVector
    get() {
        // Once the vector is built, it is returned directly, and the builder below runs only while
        // the variable is still null.
        if (_portraitOrientation != null) {
            return _portraitOrientation!!
        }
        _portraitOrientation = ImageVector.Builder(
            name = "PortraitOrientation",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            // The path uses the default fill type. No two brackets overlap, so the winding rule
            // cannot change which pixels get filled.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The bottom-left bracket starts at the top of its vertical arm, which is 1.2
                // units wide from x 1.4004 to 2.5996. It runs down to y 13.9004 and out along the
                // bottom arm to x 5.8184, then returns along the outer side.
                moveTo(2f, 9.9004f)
                // Each rounded end is a quarter-circle cubic of radius 0.6. Its control points are
                // offset by 0.3314, which is 0.6 times the usual 0.5523 circle constant.
                curveTo(2.3314f, 9.9004f, 2.5996f, 10.1686f, 2.5996f, 10.5f)
                verticalLineTo(13.9004f)
                horizontalLineTo(5.8184f)
                curveTo(6.1497f, 13.9005f, 6.418f, 14.1687f, 6.418f, 14.5f)
                curveTo(6.418f, 14.8313f, 6.1497f, 15.0995f, 5.8184f, 15.0996f)
                horizontalLineTo(2f)
                curveTo(1.6686f, 15.0996f, 1.4004f, 14.8314f, 1.4004f, 14.5f)
                verticalLineTo(10.5f)
                curveTo(1.4004f, 10.1686f, 1.6686f, 9.9004f, 2f, 9.9004f)
                close()
                // The bottom-right bracket mirrors the left one about x 8: 14 minus 8 equals 8
                // minus 2, and 10.1817 is close to 16 minus 5.8184.
                moveTo(14f, 9.9004f)
                curveTo(14.3314f, 9.9004f, 14.5996f, 10.1686f, 14.5996f, 10.5f)
                verticalLineTo(14.5f)
                curveTo(14.5996f, 14.8314f, 14.3314f, 15.0996f, 14f, 15.0996f)
                horizontalLineTo(10.1817f)
                curveTo(9.8504f, 15.0995f, 9.582f, 14.8313f, 9.582f, 14.5f)
                curveTo(9.582f, 14.1687f, 9.8504f, 13.9005f, 10.1817f, 13.9004f)
                horizontalLineTo(13.4004f)
                verticalLineTo(10.5f)
                curveTo(13.4004f, 10.1686f, 13.6686f, 9.9004f, 14f, 9.9004f)
                close()
                // The top-left bracket starts at the tip of its horizontal arm. It mirrors the
                // bottom-left one about y 8, since 0.9004 plus 15.0996 is 16.
                moveTo(5.8184f, 0.9004f)
                curveTo(6.1497f, 0.9005f, 6.418f, 1.1687f, 6.418f, 1.5f)
                curveTo(6.418f, 1.8313f, 6.1497f, 2.0995f, 5.8184f, 2.0996f)
                horizontalLineTo(2.5996f)
                verticalLineTo(5.5f)
                curveTo(2.5996f, 5.8314f, 2.3314f, 6.0996f, 2f, 6.0996f)
                curveTo(1.6686f, 6.0996f, 1.4004f, 5.8314f, 1.4004f, 5.5f)
                verticalLineTo(1.5f)
                curveTo(1.4004f, 1.1686f, 1.6686f, 0.9004f, 2f, 0.9004f)
                horizontalLineTo(5.8184f)
                close()
                // The top-right bracket is traced from its corner, and its vertical arm stops at y
                // 5.5, the same as the top-left one.
                moveTo(14f, 0.9004f)
                curveTo(14.3314f, 0.9004f, 14.5996f, 1.1686f, 14.5996f, 1.5f)
                verticalLineTo(5.5f)
                curveTo(14.5996f, 5.8314f, 14.3314f, 6.0996f, 14f, 6.0996f)
                curveTo(13.6686f, 6.0996f, 13.4004f, 5.8314f, 13.4004f, 5.5f)
                verticalLineTo(2.0996f)
                horizontalLineTo(10.1817f)
                curveTo(9.8504f, 2.0995f, 9.582f, 1.8313f, 9.582f, 1.5f)
                curveTo(9.582f, 1.1687f, 9.8504f, 0.9005f, 10.1817f, 0.9004f)
                horizontalLineTo(14f)
                close()
            }
        }.build()
        return _portraitOrientation!!
    }

private var _portraitOrientation: ImageVector? = null
