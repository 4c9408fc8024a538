/*
 * Builds a 16 by 16 dp white vector glyph on the first read of AppIcons.PlaySource and caches it
 * in a private file-level variable, so later reads reuse the same ImageVector. One path draws a
 * rounded square, cuts a lower window and three openings into it, and puts a hollow triangle
 * inside the window. Every hole and refill depends on winding direction under the default nonzero
 * fill rule, so reversing any subpath changes what is painted.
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

public val AppIcons.PlaySource: ImageVector
    get() {
        // The build runs only while the cache is null.
        if (_PlaySource != null) {
            return _PlaySource!!
        }
        // Viewport matches the default size, so path units map one to one onto dp.
        _PlaySource = Builder(name = "PlaySource", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Outer rounded square from 0.4004 to 15.5996 on both axes, with corner radius
                // 1.7666 (2.167 minus 0.4004), wound clockwise.
                moveTo(13.833f, 0.4004f)
                curveTo(14.8087f, 0.4004f, 15.5996f, 1.1913f, 15.5996f, 2.167f)
                verticalLineTo(13.833f)
                curveTo(15.5996f, 14.8087f, 14.8087f, 15.5996f, 13.833f, 15.5996f)
                horizontalLineTo(2.167f)
                curveTo(1.1913f, 15.5996f, 0.4004f, 14.8087f, 0.4004f, 13.833f)
                verticalLineTo(2.167f)
                curveTo(0.4004f, 1.1913f, 1.1913f, 0.4004f, 2.167f, 0.4004f)
                horizontalLineTo(13.833f)
                close()
                // A counter-wound window from y 5.1006 to 14.4004 cancels the outer fill, leaving
                // side borders of about 1.2 units but a top band 4.7 units deep.
                moveTo(1.5996f, 13.833f)
                curveTo(1.5996f, 14.146f, 1.854f, 14.4004f, 2.167f, 14.4004f)
                horizontalLineTo(13.833f)
                curveTo(14.146f, 14.4004f, 14.4004f, 14.146f, 14.4004f, 13.833f)
                verticalLineTo(5.1006f)
                horizontalLineTo(1.5996f)
                verticalLineTo(13.833f)
                close()
                // Triangle inside the window winds clockwise, taking the count from 0 back to 1 so
                // it is painted; the next subpath hollows it the same way the window was made.
                moveTo(6.3389f, 6.6787f)
                curveTo(6.5244f, 6.5717f, 6.753f, 6.5717f, 6.9385f, 6.6787f)
                lineTo(11.0225f, 9.0361f)
                curveTo(11.2078f, 9.1433f, 11.3222f, 9.3416f, 11.3223f, 9.5557f)
                curveTo(11.3223f, 9.7698f, 11.2078f, 9.968f, 11.0225f, 10.0752f)
                lineTo(6.9385f, 12.4326f)
                curveTo(6.7529f, 12.5398f, 6.5245f, 12.5398f, 6.3389f, 12.4326f)
                curveTo(6.1533f, 12.3254f, 6.0391f, 12.1274f, 6.0391f, 11.9131f)
                verticalLineTo(7.1983f)
                curveTo(6.0392f, 6.984f, 6.1533f, 6.7859f, 6.3389f, 6.6787f)
                close()
                moveTo(7.2383f, 10.874f)
                lineTo(9.5215f, 9.5557f)
                lineTo(7.2383f, 8.2363f)
                verticalLineTo(10.874f)
                close()
                // The last three counter-wound subpaths punch slanted openings into the top band
                // between y 1.5996 and 3.9004; the strips left between them, such as x 4.1787 to
                // 5.6211 along the lower edge, are painted only by the outer square.
                moveTo(5.6211f, 3.9004f)
                horizontalLineTo(8.8447f)
                lineTo(10.3779f, 1.5996f)
                horizontalLineTo(7.1553f)
                lineTo(5.6211f, 3.9004f)
                close()
                moveTo(10.2871f, 3.9004f)
                horizontalLineTo(14.4004f)
                verticalLineTo(2.167f)
                curveTo(14.4004f, 1.854f, 14.146f, 1.5996f, 13.833f, 1.5996f)
                horizontalLineTo(11.8213f)
                lineTo(10.2871f, 3.9004f)
                close()
                moveTo(2.167f, 1.5996f)
                curveTo(1.854f, 1.5996f, 1.5996f, 1.854f, 1.5996f, 2.167f)
                verticalLineTo(3.9004f)
                horizontalLineTo(4.1787f)
                lineTo(5.7119f, 1.5996f)
                horizontalLineTo(2.167f)
                close()
            }
        }
        .build()
        return _PlaySource!!
    }

/**
 * Null until the getter first runs.
 */
private var _PlaySource: ImageVector? = null
