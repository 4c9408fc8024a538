/*
 * Provides a 16 by 16 dp fast-forward glyph: two right-pointing triangles filled white as one
 * outline. It is built lazily by a getter that works with the private cache field at the end. The
 * first read runs the Builder and stores the vector, and later reads return that stored instance.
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

public val PlayFastForward: ImageVector
    get() {
        // The cache is a mutable top-level var, so Kotlin cannot smart-cast it, and the non-null
        // assertion is needed here and at the return.
        if (_PlayFastForward != null) {
            return _PlayFastForward!!
        }
        // The viewport matches the dp size, so one path unit equals one dp.
        _PlayFastForward = Builder(
            name = "PlayFastForward", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color.White), stroke = null, strokeLineWidth =
                    1.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType
            ) {
                moveTo(1.567f, 1.185f)
                curveTo(1.388f, 1.003f, 1.119f, 0.949f, 0.886f, 1.048f)
                curveTo(0.652f, 1.146f, 0.5f, 1.378f, 0.5f, 1.635f)
                verticalLineTo(14.363f)
                curveTo(0.5f, 14.62f, 0.652f, 14.852f, 0.886f, 14.951f)
                curveTo(1.119f, 15.049f, 1.388f, 14.995f, 1.567f, 14.813f)
                // The first triangle's tip is cut at x 6.927, between y 9.355 here and y 6.641
                // below, where the second triangle's back edge begins, so both triangles share one
                // contour.
                lineTo(6.927f, 9.355f)
                verticalLineTo(14.363f)
                curveTo(6.927f, 14.62f, 7.101f, 14.852f, 7.368f, 14.951f)
                curveTo(7.635f, 15.049f, 7.942f, 14.995f, 8.146f, 14.813f)
                lineTo(15.29f, 8.449f)
                curveTo(15.569f, 8.2f, 15.569f, 7.797f, 15.29f, 7.548f)
                lineTo(8.146f, 1.185f)
                curveTo(7.942f, 1.003f, 7.635f, 0.949f, 7.368f, 1.048f)
                curveTo(7.101f, 1.146f, 6.927f, 1.378f, 6.927f, 1.635f)
                verticalLineTo(6.641f)
                lineTo(1.567f, 1.185f)
                close()
            }
        }.build()
        return _PlayFastForward!!
    }

private var _PlayFastForward: ImageVector? = null
