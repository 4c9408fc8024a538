/*
 * Draws a circled right-pointing chevron as one filled Compose ImageVector, exposed through an
 * extension property on AppIcons. The vector is held in a file-level variable: the getter returns
 * it when it is set, and otherwise builds and stores it first. Three subpaths share a single
 * NonZero-filled path, and the hole in the ring depends on the direction each one is traced.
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
 * Null until ArrowRightCircle is first read.
 */
private var arrowRightCircleCache: ImageVector? = null

public val AppIcons.ArrowRightCircle: ImageVector get() {
    if (arrowRightCircleCache != null) {
        return arrowRightCircleCache!!
    }
    // The 15.1992-unit viewport is drawn into 15 dp, so each unit is about 0.987 dp.
    arrowRightCircleCache = ImageVector.Builder(
        name = "ArrowRightCircle",
        defaultWidth = 15.0.dp,
        defaultHeight = 15.0.dp,
        viewportWidth = 15.1992f,
        viewportHeight = 15.1992f,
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
            // The outer circle has radius 7.5996 and is centred on (7.5996, 7.5996). It is traced
            // top, right, bottom, left, which is clockwise on screen.
            moveTo(7.5996f, 0f)
            curveTo(11.797f, 0f, 15.1992f, 3.4022f, 15.1992f, 7.5996f)
            curveTo(15.1992f, 11.797f, 11.797f, 15.1992f, 7.5996f, 15.1992f)
            curveTo(3.4022f, 15.1992f, 0f, 11.797f, 0f, 7.5996f)
            curveTo(0f, 3.4022f, 3.4022f, 0f, 7.5996f, 0f)
            close()
            // The inner circle has radius 6.4004 and is traced top, left, bottom, right, the
            // opposite way. Under NonZero its inside therefore winds to zero and stays empty,
            // leaving a ring 1.1992 units thick. Tracing it the same way as the outer circle would
            // fill the disc solid.
            moveTo(7.5996f, 1.1992f)
            curveTo(4.065f, 1.1992f, 1.1992f, 4.065f, 1.1992f, 7.5996f)
            curveTo(1.1992f, 11.1342f, 4.065f, 14f, 7.5996f, 14f)
            curveTo(11.1342f, 14f, 14f, 11.1342f, 14f, 7.5996f)
            curveTo(14f, 4.065f, 11.1342f, 1.1992f, 7.5996f, 1.1992f)
            close()
            // The chevron has its rounded tip near x 10.36, y 7.6 and its inner vertex at (8.8506,
            // 7.5986). It sits inside the empty centre, so it fills whatever its direction.
            moveTo(6.126f, 4.0254f)
            curveTo(6.3603f, 3.7911f, 6.7393f, 3.7911f, 6.9736f, 4.0254f)
            lineTo(10.124f, 7.1748f)
            curveTo(10.3583f, 7.4091f, 10.3583f, 7.7891f, 10.124f, 8.0234f)
            lineTo(6.9736f, 11.1738f)
            curveTo(6.7394f, 11.4076f, 6.3602f, 11.4076f, 6.126f, 11.1738f)
            curveTo(5.8917f, 10.9395f, 5.8917f, 10.5595f, 6.126f, 10.3252f)
            lineTo(8.8506f, 7.5986f)
            lineTo(6.126f, 4.8731f)
            curveTo(5.8917f, 4.6387f, 5.8917f, 4.2597f, 6.126f, 4.0254f)
            close()
        }
    }.build()
    return arrowRightCircleCache!!
}
