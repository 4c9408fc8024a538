/*
 * Builds a 15 by 13 dp white vector glyph on the first read of AppIcons.PlaySelectEpisode and
 * keeps it in a private file-level variable, so later reads return that same ImageVector. The
 * getter checks the variable, builds one filled path through ImageVector.Builder only when it is
 * null, stores the result and returns it. The path holds six subpaths: four rounded bars and a
 * triangle whose hollow comes from winding direction under the default nonzero fill rule.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlaySelectEpisode: ImageVector
    get() {
        if (_PlaySelectEpisode != null) {
            // The !! is needed because a mutable top-level property is not smart-cast after the
            // null check.
            return _PlaySelectEpisode!!
        }
        // Viewport equals the default size, so one path unit is one dp; drawn at 30 dp wide, the
        // glyph scales by 2.
        _PlaySelectEpisode = Builder(
            name = "PlaySelectEpisode", defaultWidth = 15.0.dp, defaultHeight = 13.0.dp,
            viewportWidth = 15.0f, viewportHeight = 13.0f
        ).apply {
            path(
                fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f, pathFillType = DefaultFillType
            ) {
                // Bottom bar: a capsule from x 0 to 14.199 and y 11.421 to 12.621, its ends
                // rounded with radius 0.6 by the paired curves.
                moveTo(13.6f, 11.421f)
                curveTo(13.931f, 11.421f, 14.199f, 11.69f, 14.199f, 12.021f)
                curveTo(14.199f, 12.352f, 13.931f, 12.621f, 13.6f, 12.621f)
                horizontalLineTo(0.6f)
                curveTo(0.268f, 12.621f, 0.0f, 12.352f, 0.0f, 12.021f)
                curveTo(0.0f, 11.69f, 0.268f, 11.421f, 0.6f, 11.421f)
                horizontalLineTo(13.6f)
                close()
                moveTo(13.6f, 7.504f)
                curveTo(13.931f, 7.504f, 14.199f, 7.773f, 14.199f, 8.104f)
                curveTo(14.199f, 8.435f, 13.931f, 8.704f, 13.6f, 8.704f)
                horizontalLineTo(0.6f)
                curveTo(0.268f, 8.704f, 0.0f, 8.435f, 0.0f, 8.104f)
                curveTo(0.0f, 7.773f, 0.268f, 7.504f, 0.6f, 7.504f)
                horizontalLineTo(13.6f)
                close()
                // Outer edge of a triangle spanning x 0 to 4.449, wound clockwise on screen; the
                // subpath at 1.199, 3.671 winds the other way, so the nonzero rule cuts it out and
                // leaves an outline, and reversing either one would fill the triangle solid.
                moveTo(0.312f, 0.073f)
                curveTo(0.504f, -0.032f, 0.739f, -0.023f, 0.924f, 0.095f)
                lineTo(4.174f, 2.179f)
                curveTo(4.346f, 2.289f, 4.449f, 2.48f, 4.449f, 2.685f)
                curveTo(4.449f, 2.889f, 4.346f, 3.079f, 4.174f, 3.19f)
                lineTo(0.924f, 5.274f)
                curveTo(0.739f, 5.392f, 0.504f, 5.4f, 0.312f, 5.295f)
                curveTo(0.119f, 5.19f, 0.0f, 4.988f, 0.0f, 4.769f)
                verticalLineTo(0.6f)
                curveTo(0.0f, 0.381f, 0.119f, 0.179f, 0.312f, 0.073f)
                close()
                // The two upper bars start at x 6.5 instead of 0, leaving the left side free for
                // the triangle.
                moveTo(13.6f, 3.753f)
                curveTo(13.931f, 3.753f, 14.199f, 4.022f, 14.199f, 4.353f)
                curveTo(14.199f, 4.684f, 13.931f, 4.953f, 13.6f, 4.953f)
                horizontalLineTo(7.1f)
                curveTo(6.768f, 4.953f, 6.5f, 4.684f, 6.5f, 4.353f)
                curveTo(6.5f, 4.022f, 6.768f, 3.753f, 7.1f, 3.753f)
                horizontalLineTo(13.6f)
                close()
                moveTo(1.199f, 3.671f)
                lineTo(2.737f, 2.684f)
                lineTo(1.199f, 1.696f)
                verticalLineTo(3.671f)
                close()
                moveTo(13.6f, 0.0f)
                curveTo(13.931f, 0.0f, 14.199f, 0.269f, 14.199f, 0.6f)
                curveTo(14.199f, 0.931f, 13.931f, 1.2f, 13.6f, 1.2f)
                horizontalLineTo(7.1f)
                curveTo(6.768f, 1.2f, 6.5f, 0.931f, 6.5f, 0.6f)
                curveTo(6.5f, 0.269f, 6.768f, 0.0f, 7.1f, 0.0f)
                horizontalLineTo(13.6f)
                close()
            }
        }.build()
        return _PlaySelectEpisode!!
    }

/**
 * Null until the first read; the getter never uses its receiver, so every AppIcons receiver shares
 * this one cache.
 */
private var _PlaySelectEpisode: ImageVector? = null
