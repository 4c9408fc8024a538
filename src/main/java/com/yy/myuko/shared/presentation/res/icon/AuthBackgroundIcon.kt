/*
 * Builds a 97 by 93 vector image from a single path filled with a linear gradient from startColor
 * to endColor. By default the gradient runs from 60 percent white to fully transparent. The path
 * has several closed subpaths: a tilted frame with rounded corners, an inner four-sided shape, a
 * rounded triangle with a smaller triangle inside it, and three four-sided shapes near the top
 * edge. This is a function, not a cached property, so each call runs the builder again and returns
 * a new ImageVector.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

fun AppIcons.AuthBackgroundIcon(
    startColor: Color = Color.White.copy(alpha = 0.6f),
    endColor: Color = Color.Transparent
) = ImageVector.Builder(
    name = "AuthBackgroundIcon",
    defaultWidth = 97.dp,
    defaultHeight = 93.dp,
    viewportWidth = 97f,
    viewportHeight = 93f
).apply {
    // Both gradient endpoints are in viewport units and run from near the top toward the lower
    // left. Color stop 0 sits at startPoint and stop 1 at endPoint, and colors between them are
    // interpolated along that line.
    val startPoint = Offset(56.625f, 7.938f)
    val endPoint = Offset(30.969f, 90.983f)

    path(
        fill = Brush.linearGradient(
            0f to startColor,
            1f to endColor,
            start = startPoint,
            end = endPoint
        ),
        stroke = null,
        strokeLineWidth = 0.0f,
        strokeLineCap = DefaultStrokeLineCap,
        strokeLineJoin = DefaultStrokeLineJoin,
        strokeLineMiter = 4.0f,
        pathFillType = DefaultFillType
    ) {
        // The outer frame: each curveTo rounds one corner between two straight edges, so the four
        // lineTo segments are the sides.
        moveTo(91.538f, 16.722f)
        curveTo(95.301f, 17.582f, 97.677f, 21.364f, 96.817f, 25.128f)
        lineTo(82.75f, 86.71f)
        curveTo(81.891f, 90.474f, 78.108f, 92.85f, 74.345f, 91.991f)
        lineTo(5.92f, 76.361f)
        curveTo(2.157f, 75.501f, -0.219f, 71.718f, 0.641f, 67.955f)
        lineTo(14.708f, 6.372f)
        curveTo(15.567f, 2.609f, 19.35f, 0.233f, 23.113f, 1.093f)
        lineTo(91.538f, 16.722f)
        close()
        // DefaultFillType is the non-zero rule. Each subpath from here on shows as a hole in the
        // shape around it only if it winds in the opposite direction.
        moveTo(7.483f, 69.518f)
        lineTo(75.908f, 85.147f)
        lineTo(85.286f, 44.093f)
        lineTo(16.861f, 28.463f)
        lineTo(7.483f, 69.518f)
        close()
        // A triangle with rounded corners. The subpath after it traces a smaller triangle with
        // straight corners inside it.
        moveTo(37.048f, 45.674f)
        curveTo(38.298f, 40.2f, 45.238f, 38.185f, 48.982f, 42.28f)
        lineTo(60.371f, 53.881f)
        curveTo(64.194f, 57.634f, 62.787f, 63.792f, 57.714f, 65.513f)
        lineTo(42.418f, 71.018f)
        curveTo(37.003f, 72.661f, 31.89f, 68.253f, 33.14f, 62.78f)
        lineTo(37.048f, 45.674f)
        close()
        moveTo(40.325f, 64.421f)
        lineTo(55.622f, 58.916f)
        lineTo(44.233f, 47.315f)
        lineTo(40.325f, 64.421f)
        close()
        moveTo(63.242f, 31.858f)
        lineTo(86.849f, 37.25f)
        lineTo(89.975f, 23.565f)
        lineTo(76.632f, 20.517f)
        lineTo(63.242f, 31.858f)
        close()
        moveTo(40.241f, 26.604f)
        lineTo(54.688f, 29.904f)
        lineTo(54.689f, 29.903f)
        lineTo(68.079f, 18.563f)
        lineTo(53.368f, 15.203f)
        lineTo(40.241f, 26.604f)
        close()
        moveTo(18.424f, 21.621f)
        lineTo(31.424f, 24.59f)
        lineTo(31.425f, 24.589f)
        lineTo(44.815f, 13.249f)
        lineTo(21.55f, 7.935f)
        lineTo(18.424f, 21.621f)
        close()
    }
}.build()
