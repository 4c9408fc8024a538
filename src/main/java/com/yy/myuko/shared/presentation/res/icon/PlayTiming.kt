/*
 * Supplies a 16 by 16 dark gray vector icon on AppIcons, built on first read and cached in the
 * file-private var below, so later reads return the same ImageVector. The drawing is one path
 * clipped to the viewport with five contours: a ring, an angled bar inside it, and two short bars
 * at the upper corners mirrored across x = 8.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlayTiming: ImageVector
    get() {
        // The !! is required because the cache is a mutable top-level var, which Kotlin will not
        // smart-cast after a null check.
        if (cachedPlayTiming != null) {
            return cachedPlayTiming!!
        }
        cachedPlayTiming = ImageVector.Builder(
            name = "PlayTiming",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f,
        ).apply {
            group(
                clipPathData = PathData {
                    moveTo(0.0f, 0.0f)
                    horizontalLineToRelative(16.0f)
                    verticalLineToRelative(16.0f)
                    horizontalLineToRelative(-16.0f)
                    close()
                },
            ) {
                // 0xFF1A1A1A is an opaque dark gray. DefaultFillType is the nonzero rule, which
                // decides whether the inner circle below becomes a hole.
                path(
                    fill = SolidColor(Color(0xFF1A1A1A)),
                    stroke = null,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType,
                ) {
                    // Outer circle of radius 7 around (8, 8.601), traced clockwise on screen.
                    moveTo(8.0f, 1.601f)
                    curveTo(11.866f, 1.601f, 15.0f, 4.735f, 15.0f, 8.601f)
                    curveTo(15.0f, 12.466f, 11.866f, 15.601f, 8.0f, 15.601f)
                    curveTo(4.134f, 15.601f, 1.0f, 12.467f, 1.0f, 8.601f)
                    curveTo(1.0f, 4.735f, 4.134f, 1.601f, 8.0f, 1.601f)
                    close()
                    // Inner circle of radius about 5.8 around the same center, traced
                    // counterclockwise. The opposite direction cancels the nonzero winding inside
                    // it, so only a ring 1.2 units wide is filled; tracing this circle clockwise
                    // would fill the whole disc.
                    moveTo(8.0f, 2.8f)
                    curveTo(4.797f, 2.8f, 2.199f, 5.398f, 2.199f, 8.601f)
                    curveTo(2.2f, 11.804f, 4.797f, 14.4f, 8.0f, 14.401f)
                    curveTo(11.203f, 14.4f, 13.8f, 11.804f, 13.8f, 8.601f)
                    curveTo(13.8f, 5.398f, 11.203f, 2.8f, 8.0f, 2.8f)
                    close()
                    // Bar 1.2 units wide running down from (7.9, 4.3) to about y 8.6, then a
                    // diagonal arm out to about (10.6, 11.5), with rounded ends.
                    moveTo(7.915f, 4.342f)
                    curveTo(8.246f, 4.342f, 8.516f, 4.61f, 8.516f, 4.942f)
                    lineTo(8.515f, 8.511f)
                    lineTo(11.058f, 11.034f)
                    curveTo(11.293f, 11.268f, 11.295f, 11.648f, 11.062f, 11.883f)
                    curveTo(10.828f, 12.118f, 10.448f, 12.119f, 10.213f, 11.886f)
                    lineTo(7.492f, 9.189f)
                    curveTo(7.379f, 9.076f, 7.316f, 8.923f, 7.316f, 8.763f)
                    verticalLineTo(4.942f)
                    curveTo(7.316f, 4.61f, 7.584f, 4.342f, 7.915f, 4.342f)
                    close()
                    // Short rounded bar from near (3.5, 0.9) down-left to near (0.9, 2.9). The
                    // next contour mirrors it: 3.104 becomes 12.897, which is 16 minus 3.104.
                    moveTo(3.104f, 0.511f)
                    curveTo(3.374f, 0.319f, 3.748f, 0.383f, 3.94f, 0.653f)
                    curveTo(4.131f, 0.924f, 4.067f, 1.298f, 3.797f, 1.489f)
                    lineTo(1.347f, 3.225f)
                    curveTo(1.076f, 3.416f, 0.702f, 3.352f, 0.511f, 3.082f)
                    curveTo(0.319f, 2.812f, 0.383f, 2.438f, 0.653f, 2.246f)
                    lineTo(3.104f, 0.511f)
                    close()
                    moveTo(12.061f, 0.653f)
                    curveTo(12.252f, 0.383f, 12.626f, 0.319f, 12.897f, 0.511f)
                    lineTo(15.347f, 2.246f)
                    curveTo(15.617f, 2.438f, 15.681f, 2.812f, 15.489f, 3.082f)
                    curveTo(15.298f, 3.353f, 14.924f, 3.416f, 14.653f, 3.225f)
                    lineTo(12.203f, 1.489f)
                    curveTo(11.933f, 1.298f, 11.869f, 0.924f, 12.061f, 0.653f)
                    close()
                }
            }
        }.build()

        return cachedPlayTiming!!
    }

private var cachedPlayTiming: ImageVector? = null
