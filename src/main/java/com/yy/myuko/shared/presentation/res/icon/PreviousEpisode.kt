/*
 * Builds an 18 by 18 dp ImageVector for AppIcons.PreviousEpisode on first access and caches it in
 * a private file-level variable: a rounded vertical bar on the left beside a left-pointing
 * triangle. Both shapes are closed subpaths of one solid, stroke-free path. Every later read
 * returns the stored instance without touching the builder.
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

public val AppIcons.PreviousEpisode: ImageVector
    get() {
        if (_previousEpisode != null) {
            return _previousEpisode!!
        }
        _previousEpisode = ImageVector.Builder(
            name = "PreviousEpisode",
            defaultWidth = 18.dp,
            defaultHeight = 18.dp,
            viewportWidth = 18f,
            viewportHeight = 18f,
        ).apply {
            // The default fill type is enough here: the bar ends at x 4.9428 and the triangle's
            // tip starts at 5.4207, so the two subpaths never overlap.
            path(
                fill = SolidColor(Color(0xFF121212)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The bar is about 3.82 units wide, from 1.125 to 4.9428, and its top and bottom
                // are each rounded by two curves.
                moveTo(3.0333f, 1.125f)
                curveTo(1.9792f, 1.1252f, 1.125f, 2.0066f, 1.125f, 3.0938f)
                verticalLineTo(14.9062f)
                curveTo(1.1252f, 15.9932f, 1.9793f, 16.8748f, 3.0333f, 16.875f)
                curveTo(4.0875f, 16.875f, 4.9425f, 15.9933f, 4.9428f, 14.9062f)
                verticalLineTo(3.0938f)
                curveTo(4.9428f, 2.0065f, 4.0877f, 1.125f, 3.0333f, 1.125f)
                close()
                // The triangle starts at its top-right corner and runs to a rounded tip centred on
                // y 9, the icon's vertical middle. It returns along the right edge at x 16.875,
                // from y 15.8895 back up to 2.1094.
                moveTo(16.3608f, 1.236f)
                curveTo(16.0453f, 1.0667f, 15.6646f, 1.0927f, 15.3732f, 1.303f)
                lineTo(5.8283f, 8.1925f)
                curveTo(5.5731f, 8.3767f, 5.4207f, 8.6788f, 5.4207f, 9f)
                curveTo(5.4208f, 9.321f, 5.5732f, 9.6223f, 5.8283f, 9.8064f)
                lineTo(15.3732f, 16.6959f)
                curveTo(15.6646f, 16.9062f, 16.0453f, 16.9322f, 16.3608f, 16.7629f)
                curveTo(16.6764f, 16.5934f, 16.875f, 16.2565f, 16.875f, 15.8895f)
                verticalLineTo(2.1094f)
                curveTo(16.875f, 1.7424f, 16.6764f, 1.4055f, 16.3608f, 1.236f)
                close()
            }
        }.build()
        return _previousEpisode!!
    }

private var _previousEpisode: ImageVector? = null
