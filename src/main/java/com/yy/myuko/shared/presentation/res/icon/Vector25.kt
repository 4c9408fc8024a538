/*
 * Defines a wide, thin decorative stroke, 85 by 9 dp, as one open path drawn with a gradient brush
 * and no fill.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.Vector25: ImageVector
    get() = vector25

/**
 * Built on the first read of the property above; the NONE mode applies no locking around that
 * first build.
 */
private val vector25: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "Vector25",
        defaultWidth = 85.dp,
        defaultHeight = 9.dp,
        viewportWidth = 85f,
        viewportHeight = 9f,
    ).apply {
        // The gradient runs horizontally from x ≈ 0 to 78.945, but the stroke reaches x 83.5,
        // where the default clamp tiling repeats the end colour.
        path(
            strokeLineCap = StrokeCap.Round,
            strokeLineWidth = 3f,
            stroke = Brush.linearGradient(
                colorStops = *arrayOf(
                    0f to Color(0xFFFF9A17),
                    1f to Color(0xFFF6D21A),
                ),
                start = Offset(-0.018f, 4.478f),
                end = Offset(78.945f, 4.478f),
            ),
        ) {
            // The endpoints at x 1.5 and 83.5 and the low point at y 7.5 sit half the 3-unit
            // stroke width from the viewport edges, so the round caps end exactly at 0, 85 and 9.
            moveTo(1.5f, 7.5f)
            curveTo(18.015f, 2.324f, 45.627f, 0.081f, 40.982f,
                2.433f)
            curveTo(33.299f, 6.324f, 18.434f, 7.5f,
                32.883f, 7.5f)
            curveTo(46.55f, 7.5f, 67.809f,
                4.99f, 83.5f, 4.99f)
        }
    }.build()
}
