/*
 * Builds a 14 by 14 dp two-tone icon from colors the caller passes in. Nothing is cached here, so
 * each call allocates a new ImageVector. A caller that needs a stable instance across
 * recompositions has to keep the result itself. The primary color fills a vertical arrow and the
 * secondary color fills three horizontal bars, and each path has its own fixed alpha.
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

fun AppIcons.PlayAscending(
    primary: Color,
    secondary: Color,
): ImageVector {
    return ImageVector.Builder(
        name = "PlayAscending",
        defaultWidth = 14.0.dp,
        defaultHeight = 14.0.dp,
        viewportWidth = 14.0f,
        viewportHeight = 14.0f
    ).apply {
        // The fill is drawn at 86% alpha, and that alpha multiplies any alpha already carried by
        // primary.
        path(
            fill = SolidColor(primary),
            fillAlpha = 0.8600f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Traces the arrow as a 1.05-wide shaft (x 10.56 to 11.61) from y 2.13 down to a
            // rounded foot at 11.9. A single barb leaves the top toward (13.5, 4.6), so the
            // arrowhead is one-sided.
            moveTo(10.9f, 2.133f)
            curveTo(11.105f, 2.057f, 11.337f, 2.116f, 11.48f, 2.282f)
            lineTo(13.523f, 4.638f)
            curveTo(13.712f, 4.857f, 13.688f, 5.188f, 13.469f, 5.378f)
            curveTo(13.25f, 5.568f, 12.918f, 5.544f, 12.729f, 5.325f)
            lineTo(11.608f, 4.033f)
            verticalLineTo(11.375f)
            curveTo(11.608f, 11.665f, 11.374f, 11.9f, 11.084f, 11.9f)
            curveTo(10.794f, 11.9f, 10.559f, 11.665f, 10.559f, 11.375f)
            verticalLineTo(2.626f)
            curveTo(10.559f, 2.406f, 10.695f, 2.21f, 10.9f, 2.133f)
            close()
        }
        // At 46% alpha the bars render lighter than the arrow, even when primary and secondary are
        // the same color.
        path(
            fill = SolidColor(secondary),
            fillAlpha = 0.4600f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Each of the three closed subpaths is one bar, 1.05 tall (for example y 10.851 to
            // 11.9) and spanning x 0.35 to 9.23 with rounded ends. All three bars have the same
            // length.
            moveTo(8.702f, 10.851f)
            curveTo(8.992f, 10.851f, 9.227f, 11.086f, 9.227f, 11.376f)
            curveTo(9.227f, 11.665f, 8.991f, 11.9f, 8.702f, 11.9f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 11.9f, 0.351f, 11.665f, 0.351f, 11.376f)
            curveTo(0.351f, 11.086f, 0.585f, 10.851f, 0.875f, 10.851f)
            horizontalLineTo(8.702f)
            close()
            moveTo(8.702f, 6.476f)
            curveTo(8.992f, 6.476f, 9.227f, 6.711f, 9.227f, 7.001f)
            curveTo(9.227f, 7.291f, 8.991f, 7.525f, 8.702f, 7.525f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 7.525f, 0.351f, 7.291f, 0.351f, 7.001f)
            curveTo(0.351f, 6.711f, 0.585f, 6.476f, 0.875f, 6.476f)
            horizontalLineTo(8.702f)
            close()
            moveTo(8.702f, 2.101f)
            curveTo(8.992f, 2.101f, 9.227f, 2.336f, 9.227f, 2.626f)
            curveTo(9.227f, 2.916f, 8.991f, 3.15f, 8.702f, 3.15f)
            horizontalLineTo(0.875f)
            curveTo(0.585f, 3.15f, 0.351f, 2.916f, 0.351f, 2.626f)
            curveTo(0.351f, 2.336f, 0.585f, 2.101f, 0.875f, 2.101f)
            horizontalLineTo(8.702f)
            close()
        }
    }.build()
}
