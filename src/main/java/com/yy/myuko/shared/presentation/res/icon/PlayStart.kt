/*
 * Supplies a 22 by 22 white vector icon on AppIcons, built on first read and cached in the
 * file-private var below for later reads. It holds one closed path and no clip group, so no second
 * contour exists for the fill rule to act on.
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

public val AppIcons.PlayStart: ImageVector
    get() {
        if (cachedPlayStart != null) {
            return cachedPlayStart!!
        }
        cachedPlayStart = ImageVector.Builder(
            name = "PlayStart",
            defaultWidth = 22.0.dp,
            defaultHeight = 22.0.dp,
            viewportWidth = 22.0f,
            viewportHeight = 22.0f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Rounded triangle: the left edge runs at x 2.75 from about y 2.9 to 19.1, and the
                // other two edges meet at a rounded point near (19.2, 11), the rightmost point of
                // the shape.
                moveTo(2.75f, 2.904f)
                curveTo(2.75f, 1.747f, 4.027f, 0.977f, 5.003f, 1.593f)
                lineTo(18.518f, 9.689f)
                curveTo(19.494f, 10.229f, 19.494f, 11.772f, 18.518f, 12.311f)
                lineTo(5.003f, 20.407f)
                curveTo(4.027f, 21.024f, 2.75f, 20.253f, 2.75f, 19.097f)
                verticalLineTo(2.904f)
                close()
            }
        }.build()

        return cachedPlayStart!!
    }

private var cachedPlayStart: ImageVector? = null
