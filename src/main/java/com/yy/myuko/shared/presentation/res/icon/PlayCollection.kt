/*
 * Lazily builds a 32dp filled five-pointed star as one closed path and caches it in a private
 * top-level var, returning the same instance on later reads.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlayCollection: ImageVector
    get() {
        if (_PlayCollection != null) {
            return _PlayCollection!!
        }
        _PlayCollection = Builder(name = "PlayCollection", defaultWidth = 32.0.dp, defaultHeight =
                32.0.dp, viewportWidth = 32.0f, viewportHeight = 32.0f).apply {
            path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // The outline starts near the top point and runs clockwise. Straight lines link
                // the five inner corners to the points, and each point is rounded by a single
                // cubic curve.
                moveTo(14.672f, 1.196f)
                curveTo(15.294f, 0.27f, 16.701f, 0.267f, 17.327f, 1.191f)
                lineTo(17.45f, 1.402f)
                lineTo(21.458f, 9.768f)
                lineTo(30.417f, 11.121f)
                curveTo(31.701f, 11.315f, 32.227f, 12.855f, 31.323f, 13.773f)
                // The shape is nearly mirror-symmetric about x = 16; for example, the lower inner
                // corners at 7.26 and 24.75 average 16.005.
                lineTo(24.75f, 20.436f)
                lineTo(26.307f, 29.665f)
                curveTo(26.526f, 30.968f, 25.116f, 31.941f, 23.946f, 31.295f)
                lineTo(15.998f, 26.907f)
                lineTo(8.057f, 31.295f)
                curveTo(6.886f, 31.941f, 5.475f, 30.965f, 5.696f, 29.661f)
                lineTo(7.26f, 20.436f)
                lineTo(0.68f, 13.775f)
                // The control point at x = -0.226 lies outside the viewport, but the curve it
                // shapes stays above x = 0, reaching only about 0.23 at its leftmost point. So
                // nothing is lost, even though there is no clip group.
                curveTo(-0.226f, 12.857f, 0.301f, 11.315f, 1.586f, 11.121f)
                lineTo(10.596f, 9.768f)
                lineTo(14.551f, 1.41f)
                lineTo(14.672f, 1.196f)
                close()
            }
        }
        .build()
        return _PlayCollection!!
    }

@Suppress("ObjectPropertyName")
private var _PlayCollection: ImageVector? = null
