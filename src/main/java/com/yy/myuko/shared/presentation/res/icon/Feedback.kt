/*
 * Provides a 16 by 16 dp speech-bubble icon as a cached extension property on AppIcons. The first
 * read draws four subpaths into one filled path, builds the ImageVector and stores it in the
 * file-private field, and later reads return that stored instance.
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

val AppIcons.Feedback: ImageVector
    get() {
        val current = _Feedback
        if (current != null) return current
        return ImageVector.Builder("Feedback", 16.dp, 16.dp, 16f, 16f).apply {
            // NonZero fill decides the holes here: a subpath wound against the outer outline
            // cancels it, and one wound with it stays filled.
            path(fill = SolidColor(Color(4279900698)), fillAlpha = 1f,
                stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f, pathFillType = PathFillType.NonZero) {
                // The outer outline runs clockwise on screen, down the right edge, along the
                // bottom to a pointed tail with its tip at x 8, y about 15.35, then up the left
                // edge and back along the top.
                moveTo(15f, 0.6504f)
                curveTo(15.3314f, 0.6504f, 15.5996f, 0.9186f, 15.5996f, 1.25f)
                verticalLineTo(12.8213f)
                curveTo(15.5996f, 13.1527f, 15.3314f, 13.4219f, 15f, 13.4219f)
                horizontalLineTo(10.0156f)
                lineTo(8.4444f, 15.1533f)
                curveTo(8.3306f, 15.2786f, 8.1692f, 15.3496f, 8f, 15.3496f)
                curveTo(7.8308f, 15.3496f, 7.6694f, 15.2786f, 7.5557f, 15.1533f)
                lineTo(5.9844f, 13.4219f)
                horizontalLineTo(1f)
                curveTo(0.6686f, 13.4219f, 0.4004f, 13.1527f, 0.4004f, 12.8213f)
                verticalLineTo(1.25f)
                curveTo(0.4004f, 0.9186f, 0.6686f, 0.6504f, 1f, 0.6504f)
                horizontalLineTo(15f)
                close()
                // This inner outline runs the other way, so its winding cancels the outer one and
                // leaves a border about 1.2 units wide, with a matching tail notch that reaches y
                // 13.8565.
                moveTo(1.5996f, 12.2217f)
                horizontalLineTo(6.25f)
                lineTo(6.375f, 12.2344f)
                curveTo(6.497f, 12.2604f, 6.6091f, 12.3241f, 6.6944f, 12.418f)
                lineTo(8f, 13.8565f)
                lineTo(9.3057f, 12.418f)
                curveTo(9.4194f, 12.2927f, 9.5808f, 12.2217f, 9.75f, 12.2217f)
                horizontalLineTo(14.4004f)
                verticalLineTo(1.8496f)
                horizontalLineTo(1.5996f)
                verticalLineTo(12.2217f)
                close()
                // A round dot of radius about 0.83 centred at (8, 9.583), wound like the outer
                // outline so it stays filled inside the hole.
                moveTo(8f, 8.75f)
                curveTo(8.4601f, 8.75f, 8.8338f, 9.1229f, 8.834f, 9.583f)
                curveTo(8.834f, 10.0433f, 8.4602f, 10.417f, 8f, 10.417f)
                curveTo(7.5399f, 10.4168f, 7.167f, 10.0431f, 7.167f, 9.583f)
                curveTo(7.1672f, 9.123f, 7.54f, 8.7502f, 8f, 8.75f)
                close()
                // A vertical bar with rounded ends from y 3.6504 to 7.8496, above the dot.
                moveTo(8f, 3.6504f)
                curveTo(8.3314f, 3.6504f, 8.5996f, 3.9186f, 8.5996f, 4.25f)
                verticalLineTo(7.25f)
                curveTo(8.5996f, 7.5814f, 8.3314f, 7.8496f, 8f, 7.8496f)
                curveTo(7.6686f, 7.8496f, 7.4004f, 7.5814f, 7.4004f, 7.25f)
                verticalLineTo(4.25f)
                curveTo(7.4004f, 3.9186f, 7.6686f, 3.6504f, 8f, 3.6504f)
                close()
            }
        }.build().also { _Feedback = it }
    }

private var _Feedback: ImageVector? = null
