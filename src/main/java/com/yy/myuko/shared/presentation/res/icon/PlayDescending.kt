/*
 * Builds a 14 by 14 dp two-tone icon from two paths: an arrow painted with primaryColor at alpha
 * 0.86, and three bars painted with secondaryColor at alpha 0.46. Each path has its own fill, so
 * the two colors never mix within one shape. Nothing is cached, so each call creates a new
 * ImageVector from the colors passed in.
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

/** 倒序图标（14dp）：右侧向下箭头用主色，左侧列表线条用次色；每次调用都会重新构建。 */
fun AppIcons.PlayDescending(primaryColor: Color, secondaryColor: Color): ImageVector =
    ImageVector.Builder(
        name = "PlayDescending",
        defaultWidth = 14.dp, defaultHeight = 14.dp,
        viewportWidth = 14f, viewportHeight = 14f,
    ).apply {
        // 箭头（不透明度 0.86）
        path(
            fill = SolidColor(primaryColor),
            fillAlpha = 0.86f, stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f, pathFillType = DefaultFillType,
        ) {
            // The shaft runs from y 2.1, level with the top edge of the top bar, down to a tip
            // near 10.9, 11.867, with x from 10.559 to 11.608. The head has a single barb on the
            // right, reaching out to about x 13.52 and coming back to the tip.
            moveTo(11.084f, 2.1f)
            curveTo(11.374f, 2.1f, 11.608f, 2.335f, 11.608f, 2.625f)
            verticalLineTo(9.968f)
            lineTo(12.729f, 8.676f)
            curveTo(12.918f, 8.457f, 13.25f, 8.433f, 13.469f, 8.623f)
            curveTo(13.688f, 8.813f, 13.712f, 9.144f, 13.523f, 9.363f)
            lineTo(11.48f, 11.719f)
            curveTo(11.337f, 11.884f, 11.105f, 11.944f, 10.9f, 11.867f)
            curveTo(10.695f, 11.791f, 10.559f, 11.594f, 10.559f, 11.375f)
            verticalLineTo(2.625f)
            curveTo(10.559f, 2.335f, 10.794f, 2.1f, 11.084f, 2.1f)
            close()
        }
        // 列表线条（不透明度 0.46）
        path(
            fill = SolidColor(secondaryColor),
            fillAlpha = 0.46f, stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f, pathFillType = DefaultFillType,
        ) {
            // Three separate bars of equal size, each 1.05 high with half-circle ends of radius
            // 0.525, running from x 0.351 to 9.227. Their centers sit at y 11.375, 7.0 and 2.625,
            // evenly spaced 4.375 apart and drawn bottom first.
            moveTo(8.702f, 10.85f)
            curveTo(8.991f, 10.85f, 9.227f, 11.085f, 9.227f, 11.375f)
            curveTo(9.227f, 11.665f, 8.991f, 11.9f, 8.702f, 11.9f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 11.9f, 0.351f, 11.665f, 0.351f, 11.375f)
            curveTo(0.351f, 11.085f, 0.585f, 10.85f, 0.875f, 10.85f)
            horizontalLineTo(8.702f)
            close()
            moveTo(8.702f, 6.475f)
            curveTo(8.991f, 6.475f, 9.227f, 6.71f, 9.227f, 7.0f)
            curveTo(9.227f, 7.29f, 8.991f, 7.525f, 8.702f, 7.525f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 7.525f, 0.351f, 7.29f, 0.351f, 7.0f)
            curveTo(0.351f, 6.71f, 0.585f, 6.475f, 0.875f, 6.475f)
            horizontalLineTo(8.702f)
            close()
            moveTo(8.702f, 2.1f)
            curveTo(8.991f, 2.1f, 9.227f, 2.335f, 9.227f, 2.625f)
            curveTo(9.227f, 2.915f, 8.991f, 3.15f, 8.702f, 3.15f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 3.15f, 0.351f, 2.915f, 0.351f, 2.625f)
            curveTo(0.351f, 2.335f, 0.585f, 2.1f, 0.875f, 2.1f)
            horizontalLineTo(8.702f)
            close()
        }
    }.build()
