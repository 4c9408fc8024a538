/*
 * Defines a 20-unit white vector icon as a lazily built extension property on AppIcons. It draws
 * one filled path made of four closed subpaths. The first is a frame left open at its lower right.
 * The second and third are an outer and an inner rounded rectangle filling that opening. The
 * fourth is a diagonal arrow whose L-shaped head points toward the inner rectangle. The
 * ImageVector is built once, on first read, and shared thereafter.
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
import kotlin.LazyThreadSafetyMode

/**
 * The lazy delegate belongs to the top-level property, not to a receiver, so all AppIcons
 * receivers get one shared instance. LazyThreadSafetyMode.NONE does no locking, so the first read
 * must not happen concurrently from several threads.
 */
val AppIcons.SmallWindow1: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The default size and the viewport are both 20, so one unit maps to 1dp at the default size.
    ImageVector.Builder(
        name = "SmallWindow1",
        defaultWidth = 20.dp,
        defaultHeight = 20.dp,
        viewportWidth = 20f,
        viewportHeight = 20f
    ).apply {
        // The fill is white and the stroke is null, so only the fill is painted.
        path(
            fill = SolidColor(Color.White),
            stroke = null,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType
        ) {
            // Frame with walls 1.5 units thick, for example x 0.5 to 2 and x 18 to 19.5, spanning
            // y 1.125 to 18.875. The right wall stops at y 6.687 and the bottom wall at x 6.5.
            // Each cut end is a half-round cap of radius 0.75, for example 19.5 − 18.75.
            moveTo(17.875f, 1.125f)
            curveTo(18.873f, 1.125f, 19.5f, 2.024f, 19.5f, 2.891f)
            verticalLineTo(5.938f)
            curveTo(19.5f, 6.352f, 19.164f, 6.687f, 18.75f, 6.687f)
            curveTo(18.336f, 6.687f, 18f, 6.352f, 18f, 5.938f)
            verticalLineTo(2.891f)
            curveTo(18f, 2.784f, 17.963f, 2.705f, 17.926f, 2.662f)
            curveTo(17.908f, 2.642f, 17.892f, 2.632f, 17.885f, 2.628f)
            curveTo(17.878f, 2.625f, 17.876f, 2.625f, 17.875f, 2.625f)
            horizontalLineTo(2.125f)
            curveTo(2.124f, 2.625f, 2.122f, 2.625f, 2.115f, 2.628f)
            curveTo(2.108f, 2.632f, 2.092f, 2.642f, 2.074f, 2.662f)
            curveTo(2.037f, 2.705f, 2f, 2.784f, 2f, 2.891f)
            verticalLineTo(17.109f)
            curveTo(2f, 17.216f, 2.037f, 17.295f, 2.074f, 17.338f)
            curveTo(2.092f, 17.358f, 2.108f, 17.368f, 2.115f, 17.372f)
            curveTo(2.122f, 17.375f, 2.124f, 17.375f, 2.125f, 17.375f)
            horizontalLineTo(6.5f)
            curveTo(6.914f, 17.376f, 7.25f, 17.711f, 7.25f, 18.125f)
            curveTo(7.25f, 18.539f, 6.914f, 18.874f, 6.5f, 18.875f)
            horizontalLineTo(2.125f)
            curveTo(1.127f, 18.875f, 0.5f, 17.976f, 0.5f, 17.109f)
            verticalLineTo(2.891f)
            curveTo(0.5f, 2.024f, 1.127f, 1.125f, 2.125f, 1.125f)
            horizontalLineTo(17.875f)
            close()
            // Outer rounded rectangle spanning x 9.25 to 19.5 and y 9.875 to 18.875. It sits
            // inside the lower-right region where the frame was left open.
            moveTo(17.875f, 9.875f)
            curveTo(18.82f, 9.875f, 19.5f, 10.68f, 19.5f, 11.563f)
            verticalLineTo(17.188f)
            curveTo(19.5f, 18.07f, 18.82f, 18.875f, 17.875f, 18.875f)
            horizontalLineTo(10.875f)
            curveTo(9.93f, 18.875f, 9.251f, 18.07f, 9.25f, 17.188f)
            verticalLineTo(11.563f)
            curveTo(9.25f, 10.68f, 9.93f, 9.875f, 10.875f, 9.875f)
            horizontalLineTo(17.875f)
            close()
            // Inner rectangle spanning x 10.75 to 18 and y 11.375 to 17.375, inset by 1.5 on every
            // side. It leaves a 1.5-unit band only if it winds opposite to the outer rectangle
            // under the default non-zero rule.
            moveTo(10.875f, 11.375f)
            curveTo(10.858f, 11.375f, 10.833f, 11.381f, 10.804f, 11.411f)
            curveTo(10.775f, 11.442f, 10.75f, 11.494f, 10.75f, 11.563f)
            verticalLineTo(17.188f)
            curveTo(10.75f, 17.256f, 10.775f, 17.308f, 10.804f, 17.339f)
            curveTo(10.833f, 17.369f, 10.858f, 17.375f, 10.875f, 17.375f)
            horizontalLineTo(17.875f)
            curveTo(17.892f, 17.375f, 17.917f, 17.369f, 17.946f, 17.339f)
            curveTo(17.975f, 17.308f, 18f, 17.256f, 18f, 17.188f)
            verticalLineTo(11.563f)
            curveTo(18f, 11.494f, 17.975f, 11.442f, 17.946f, 11.411f)
            curveTo(17.917f, 11.381f, 17.892f, 11.375f, 17.875f, 11.375f)
            horizontalLineTo(10.875f)
            close()
            // Arrow: a 45° shaft from about (4.4, 5) to (7.375, 6.941), where 7.375 − 4.905 ≈
            // 6.941 − 4.47 ≈ 2.47. Its head is an L made of a vertical leg (x 7.375 to 8.875) and
            // a horizontal leg (y 8 to 9.5). The head's corner is at (8.875, 9.5), just above-left
            // of the rectangle's corner at (9.25, 9.875).
            moveTo(3.845f, 4.47f)
            curveTo(4.138f, 4.177f, 4.612f, 4.177f, 4.905f, 4.47f)
            lineTo(7.375f, 6.941f)
            verticalLineTo(6.125f)
            curveTo(7.375f, 5.711f, 7.711f, 5.375f, 8.125f, 5.375f)
            curveTo(8.539f, 5.375f, 8.875f, 5.711f, 8.875f, 6.125f)
            verticalLineTo(8.75f)
            curveTo(8.875f, 9.164f, 8.539f, 9.5f, 8.125f, 9.5f)
            horizontalLineTo(5.5f)
            curveTo(5.086f, 9.5f, 4.75f, 9.164f, 4.75f, 8.75f)
            curveTo(4.75f, 8.336f, 5.086f, 8f, 5.5f, 8f)
            horizontalLineTo(6.316f)
            lineTo(3.845f, 5.53f)
            curveTo(3.552f, 5.237f, 3.552f, 4.763f, 3.845f, 4.47f)
            close()
        }
    }.build()
}
