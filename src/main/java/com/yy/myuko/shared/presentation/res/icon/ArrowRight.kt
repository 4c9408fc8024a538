/*
 * Defines a right-pointing chevron as a Compose ImageVector and exposes it through an extension
 * property on AppIcons. The vector is built lazily on first access, and the same instance is
 * returned afterwards.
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
 * LazyThreadSafetyMode.NONE runs this builder once, on first access, without taking a lock.
 */
private val arrowRightImage: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "ArrowRight",
        defaultWidth = 16.0.dp,
        defaultHeight = 16.0.dp,
        viewportWidth = 16.0f,
        viewportHeight = 16.0f,
    ).apply {
        path(
            fill = SolidColor(Color(0xFF999999)),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero,
        ) {
            // The outer edge runs from (4.005, 0.505) to the rounded tip near x 12.27, y 8 and
            // down to y 15.4953. The inner edge returns through the vertex (10.5099, 8.0001),
            // which closes the shape into a band.
            moveTo(4.005f, .505f)
            curveTo(4.2784f, .2316f, 4.7219f, .2316f, 4.9953f, .505f)
            lineTo(11.9953f, 7.505f)
            curveTo(12.2685f, 7.7784f, 12.2686f, 8.2219f, 11.9953f, 8.4953f)
            lineTo(4.9953f, 15.4953f)
            curveTo(4.7219f, 15.7686f, 4.2784f, 15.7685f, 4.005f, 15.4953f)
            curveTo(3.7316f, 15.2219f, 3.7316f, 14.7784f, 4.005f, 14.505f)
            lineTo(10.5099f, 8.0001f)
            lineTo(4.005f, 1.4953f)
            curveTo(3.7316f, 1.2219f, 3.7316f, .7784f, 4.005f, .505f)
            close()
        }
    }.build()
}

/**
 * Hands back the one lazily built instance, so every read returns the same object.
 */
public val AppIcons.ArrowRight: ImageVector
    get() = arrowRightImage
