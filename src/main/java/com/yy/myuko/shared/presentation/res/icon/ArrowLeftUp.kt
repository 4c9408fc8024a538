/*
 * Builds a filled up-left arrow as a Compose ImageVector and exposes it through an extension
 * property on AppIcons. The built vector is kept in a file-level variable, so the path is
 * assembled only on the first read, and each later read returns that same instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the getter first runs; after that it holds the vector that every read returns.
 */
private var arrowLeftUpCache: ImageVector? = null

public val AppIcons.ArrowLeftUp: ImageVector get() {
    if (arrowLeftUpCache != null) {
        return arrowLeftUpCache!!
    }
    // The 9.1999 by 9.1989 viewport is drawn into 9 dp, so one path unit is about 9 / 9.1999 ≈
    // 0.978 dp wide.
    arrowLeftUpCache = ImageVector.Builder(
        name = "ArrowLeftUp",
        defaultWidth = 9.0.dp,
        defaultHeight = 9.0.dp,
        viewportWidth = 9.1999f,
        viewportHeight = 9.1989f,
    ).apply {
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero,
        ) {
            // One closed outline traces the top arm along y 0 to 1.1992, the diagonal shaft out to
            // about (9.2, 9.2) and the left arm along x 0 to 1.2002, then closes at the rounded
            // corner near the origin.
            moveTo(6.6006f, 0f)
            curveTo(6.9317f, .0003f, 7.2002f, .2684f, 7.2002f, .5996f)
            curveTo(7.1999f, .9306f, 6.9316f, 1.199f, 6.6006f, 1.1992f)
            horizontalLineTo(2.0478f)
            lineTo(9.0244f, 8.1758f)
            curveTo(9.2582f, 8.4101f, 9.2586f, 8.7893f, 9.0244f, 9.0234f)
            curveTo(8.7903f, 9.2576f, 8.4111f, 9.2573f, 8.1768f, 9.0234f)
            lineTo(1.2002f, 2.0469f)
            verticalLineTo(6.5996f)
            curveTo(1.1999f, 6.9306f, .9316f, 7.199f, .6006f, 7.1992f)
            curveTo(.2694f, 7.1992f, .0003f, 6.9308f, 0f, 6.5996f)
            verticalLineTo(.5996f)
            curveTo(0f, .3483f, .1549f, .1332f, .374f, .0439f)
            curveTo(.381f, .0411f, .3885f, .0397f, .3955f, .0371f)
            curveTo(.4238f, .0268f, .4524f, .0167f, .4824f, .0107f)
            curveTo(.5211f, .003f, .5604f, 0f, .5996f, 0f)
            horizontalLineTo(6.6006f)
            close()
        }
    }.build()
    return arrowLeftUpCache!!
}
