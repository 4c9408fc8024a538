/*
 * Defines a lazily built 14 by 14 dp grey vector icon on AppIcons: a ring with two short, rounded
 * vertical bars inside it, all drawn as one filled path inside a square clip group. The first read
 * of LoadMore builds the ImageVector, and later reads return that same instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

/**
 * LazyThreadSafetyMode.NONE skips locking, so the one-time build assumes the first read comes from
 * a single thread, such as the UI thread.
 */
public val AppIcons.LoadMore: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "LoadMore",
        defaultWidth = 14.dp,
        defaultHeight = 14.dp,
        viewportWidth = 14.0f,
        viewportHeight = 14.0f
    ).apply {
        // Clip the content to the icon bounds
        group(
            clipPathData = PathBuilder().apply {
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(14.0f)
                verticalLineToRelative(14.0f)
                horizontalLineToRelative(-14.0f)
                close()
            }.nodes
        ) {
            // One path with the default non-zero fill rule; the hole comes from the direction each
            // contour is drawn in, not from a separate path.
            path(fill = SolidColor(Color(0xFF999999))) {
                moveTo(7.001f, 0.351f)
                curveTo(10.674f, 0.351f, 13.65f, 3.327f, 13.65f, 7.0f)
                curveTo(13.65f, 10.673f, 10.674f, 13.649f, 7.001f, 13.649f)
                curveTo(3.328f, 13.649f, 0.352f, 10.673f, 0.352f, 7.0f)
                curveTo(0.352f, 3.327f, 3.328f, 0.351f, 7.001f, 0.351f)
                close()
                // The inner circle runs top, left, bottom, right, the opposite way to the outer
                // circle, so its winding cancels and leaves a ring about 1.05 units thick (radius
                // 6.649 minus 5.601).
                moveTo(7.001f, 1.399f)
                curveTo(3.908f, 1.399f, 1.4f, 3.907f, 1.4f, 7.0f)
                curveTo(1.4f, 10.093f, 3.908f, 12.601f, 7.001f, 12.601f)
                curveTo(10.094f, 12.601f, 12.602f, 10.093f, 12.602f, 7.0f)
                curveTo(12.602f, 3.907f, 10.094f, 1.399f, 7.001f, 1.399f)
                close()
                // The left bar is a capsule 1.05 wide spanning y 4.988 to 7.263, drawn clockwise
                // like the outer circle so it is filled inside the hole; the next contour mirrors
                // it about x 7.001.
                moveTo(4.857f, 4.988f)
                curveTo(5.147f, 4.988f, 5.382f, 5.223f, 5.382f, 5.513f)
                verticalLineTo(6.738f)
                curveTo(5.381f, 7.028f, 5.147f, 7.262f, 4.857f, 7.263f)
                curveTo(4.568f, 7.263f, 4.332f, 7.028f, 4.332f, 6.738f)
                verticalLineTo(5.513f)
                curveTo(4.332f, 5.223f, 4.567f, 4.988f, 4.857f, 4.988f)
                close()
                moveTo(9.145f, 4.988f)
                curveTo(9.434f, 4.988f, 9.67f, 5.223f, 9.67f, 5.513f)
                verticalLineTo(6.738f)
                curveTo(9.669f, 7.028f, 9.434f, 7.263f, 9.145f, 7.263f)
                curveTo(8.855f, 7.262f, 8.621f, 7.028f, 8.62f, 6.738f)
                verticalLineTo(5.513f)
                curveTo(8.62f, 5.223f, 8.855f, 4.988f, 9.145f, 4.988f)
                close()
            }
        }
    }.build()
}
