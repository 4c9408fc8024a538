/*
 * Draws an attention mark, a ring holding a vertical bar above a dot, as one filled Compose
 * ImageVector exposed through an extension property on AppIcons. The getter builds the vector on
 * its first read, keeps it in a file-level variable and returns that same instance afterwards. All
 * four subpaths share one NonZero path, so which areas fill depends on the direction each subpath
 * is traced.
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

@JvmField
public val defaultFlags: Int = 0

/**
 * Null until Attention is first read.
 */
private var attentionCache: ImageVector? = null

public val AppIcons.Attention: ImageVector get() {
    if (attentionCache != null) {
        return attentionCache!!
    }
    attentionCache = ImageVector.Builder(
        name = "Attention",
        defaultWidth = 16.0.dp,
        defaultHeight = 16.0.dp,
        viewportWidth = 16.0f,
        viewportHeight = 16.0f,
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
            // The outer circle has radius 7.5996 about (8, 8). It is traced top, right, bottom,
            // left, which is clockwise on screen.
            moveTo(8f, .4004f)
            curveTo(10.0985f, .4004f, 11.9994f, 1.2513f, 13.374f, 2.626f)
            curveTo(14.7487f, 4.0007f, 15.5996f, 5.9015f, 15.5996f, 8f)
            curveTo(15.5996f, 10.0985f, 14.7487f, 11.9994f, 13.374f, 13.374f)
            curveTo(11.9994f, 14.7487f, 10.0985f, 15.5996f, 8f, 15.5996f)
            curveTo(5.9015f, 15.5996f, 4.0007f, 14.7487f, 2.626f, 13.374f)
            curveTo(1.2513f, 11.9994f, .4004f, 10.0985f, .4004f, 8f)
            curveTo(.4004f, 5.9015f, 1.2513f, 4.0007f, 2.626f, 2.626f)
            curveTo(4.0007f, 1.2513f, 5.9015f, .4004f, 8f, .4004f)
            close()
            // The inner circle has radius 6.4004 and is traced top, left, bottom, right, the
            // opposite way. Its inside therefore has winding zero and stays empty, and the ring
            // left over is 1.1992 units wide.
            moveTo(8f, 1.5996f)
            curveTo(6.2326f, 1.5996f, 4.6335f, 2.3158f, 3.4746f, 3.4746f)
            curveTo(2.3158f, 4.6335f, 1.5996f, 6.2326f, 1.5996f, 8f)
            curveTo(1.5996f, 9.7675f, 2.3158f, 11.3666f, 3.4746f, 12.5254f)
            curveTo(4.6335f, 13.6842f, 6.2326f, 14.4004f, 8f, 14.4004f)
            curveTo(9.7675f, 14.4004f, 11.3666f, 13.6842f, 12.5254f, 12.5254f)
            curveTo(13.6842f, 11.3666f, 14.4004f, 9.7675f, 14.4004f, 8f)
            curveTo(14.4004f, 6.2326f, 13.6842f, 4.6335f, 12.5254f, 3.4746f)
            curveTo(11.3666f, 2.3158f, 9.7675f, 1.5996f, 8f, 1.5996f)
            close()
            // The dot has radius 0.875 around (8.001, 11.6748) and runs clockwise like the outer
            // circle. Inside the empty centre it winds back to one, so it is filled.
            moveTo(8.001f, 10.7998f)
            curveTo(8.4842f, 10.7998f, 8.876f, 11.1916f, 8.876f, 11.6748f)
            curveTo(8.876f, 12.1581f, 8.4842f, 12.5498f, 8.001f, 12.5498f)
            curveTo(7.5177f, 12.5498f, 7.126f, 12.1581f, 7.126f, 11.6748f)
            curveTo(7.126f, 11.1916f, 7.5177f, 10.7998f, 8.001f, 10.7998f)
            close()
            // The bar spans x 7.4004 to 8.5996 and y 3.2002 to 10, with rounded ends. It is also
            // traced clockwise, so it fills inside the hole for the same reason as the dot.
            moveTo(8f, 3.2002f)
            curveTo(8.3314f, 3.2002f, 8.5996f, 3.4684f, 8.5996f, 3.7998f)
            verticalLineTo(9.3994f)
            curveTo(8.5996f, 9.7308f, 8.3314f, 10f, 8f, 10f)
            curveTo(7.6686f, 10f, 7.4004f, 9.7308f, 7.4004f, 9.3994f)
            verticalLineTo(3.7998f)
            curveTo(7.4004f, 3.4684f, 7.6686f, 3.2002f, 8f, 3.2002f)
            close()
        }
    }.build()
    return attentionCache!!
}
