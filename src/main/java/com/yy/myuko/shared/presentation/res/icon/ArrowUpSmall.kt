/*
 * Draws a small upward chevron on a 16-unit square as a Compose ImageVector, exposed through an
 * extension property on AppIcons. The first read builds the vector and stores it in a file-level
 * variable. Every later read returns the stored instance without rebuilding the path.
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
 * Null before the first read, then the cached vector.
 */
private var arrowUpSmallCache: ImageVector? = null

public val AppIcons.ArrowUpSmall: ImageVector get() {
    if (arrowUpSmallCache != null) {
        return arrowUpSmallCache!!
    }
    arrowUpSmallCache = ImageVector.Builder(
        name = "ArrowUpSmall",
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
            // The outline starts at the right arm's lower edge, rounds its end cap and climbs to
            // the inner vertex (8, 6.8477). It descends to the left arm's cap, rises along the
            // outer edge to the rounded apex near y 5.4, then comes back down to the start.
            moveTo(12.4238f, 9.5762f)
            curveTo(12.6581f, 9.8105f, 12.6581f, 10.1895f, 12.4238f, 10.4238f)
            curveTo(12.1895f, 10.6581f, 11.8105f, 10.6581f, 11.5762f, 10.4238f)
            lineTo(8f, 6.8477f)
            lineTo(4.4238f, 10.4238f)
            curveTo(4.1895f, 10.6581f, 3.8105f, 10.6581f, 3.5762f, 10.4238f)
            curveTo(3.3419f, 10.1895f, 3.3419f, 9.8105f, 3.5762f, 9.5762f)
            lineTo(7.5762f, 5.5762f)
            curveTo(7.8105f, 5.3419f, 8.1895f, 5.3419f, 8.4238f, 5.5762f)
            lineTo(12.4238f, 9.5762f)
            close()
        }
    }.build()
    return arrowUpSmallCache!!
}
