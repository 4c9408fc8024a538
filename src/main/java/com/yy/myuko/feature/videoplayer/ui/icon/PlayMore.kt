/*
 * Provides a 20 by 20 dp vertical three-dot glyph filled white. It is built once on first read and
 * cached in the private field at the end, so later reads return the same ImageVector.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val PlayMore: ImageVector
    get() {
        // Returns the cached vector; the assertion is needed because a mutable top-level var
        // cannot be smart-cast.
        if (_PlayMore != null) {
            return _PlayMore!!
        }
        _PlayMore = Builder(
            name = "PlayMore", defaultWidth = 20.0.dp, defaultHeight = 20.0.dp,
            viewportWidth = 20.0f, viewportHeight = 20.0f
        ).apply {
            path(
                fill = SolidColor(Color.White), stroke = null, strokeLineWidth =
                    1.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType
            ) {
                // Each dot is a circle of radius 1.25 centred on x 10, started at its top point
                // and closed by four cubic quarter-arcs. Control points sit 0.69 from the ends,
                // 0.552 of the radius, which is the usual cubic approximation of a circle. This
                // first dot is centred at y 16.25.
                moveTo(10.0f, 15.0f)
                curveTo(10.69f, 15.0f, 11.25f, 15.56f, 11.25f, 16.25f)
                curveTo(11.25f, 16.94f, 10.69f, 17.5f, 10.0f, 17.5f)
                curveTo(9.31f, 17.5f, 8.75f, 16.94f, 8.75f, 16.25f)
                curveTo(8.75f, 15.56f, 9.31f, 15.0f, 10.0f, 15.0f)
                close()
                // The middle dot is centred at (10, 10), 6.25 above the first; the last dot is
                // another 6.25 higher, at y 3.75.
                moveTo(10.0f, 8.75f)
                curveTo(10.69f, 8.75f, 11.25f, 9.31f, 11.25f, 10.0f)
                curveTo(11.25f, 10.69f, 10.69f, 11.25f, 10.0f, 11.25f)
                curveTo(9.31f, 11.25f, 8.75f, 10.69f, 8.75f, 10.0f)
                curveTo(8.75f, 9.31f, 9.31f, 8.75f, 10.0f, 8.75f)
                close()
                moveTo(10.0f, 2.5f)
                curveTo(10.69f, 2.5f, 11.25f, 3.06f, 11.25f, 3.75f)
                curveTo(11.25f, 4.44f, 10.69f, 5.0f, 10.0f, 5.0f)
                curveTo(9.31f, 5.0f, 8.75f, 4.44f, 8.75f, 3.75f)
                curveTo(8.75f, 3.06f, 9.31f, 2.5f, 10.0f, 2.5f)
                close()
            }
        }.build()
        return _PlayMore!!
    }

private var _PlayMore: ImageVector? = null
