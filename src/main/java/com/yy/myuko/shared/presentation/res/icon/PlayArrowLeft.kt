/*
 * Lazily builds a 16 by 16 dp white left-pointing chevron the first time AppIcons.PlayArrowLeft is
 * read, stores it in _playArrowLeft, and returns that stored instance on every later read. The
 * chevron is one closed, filled outline, so its apparent stroke width comes from the path geometry
 * rather than from a stroke setting.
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

val AppIcons.PlayArrowLeft: ImageVector
    get() {
        if (_playArrowLeft != null) {
            return _playArrowLeft!!
        }
        _playArrowLeft = ImageVector.Builder(
            name = "PlayArrowLeft",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f,
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The outline starts at the rounded upper arm tip, runs down-left to the outer
                // apex near (0.4, 8), then runs on to the lower tip at (8.42, 15.42).
                moveTo(8.424f, 0.576f)
                curveTo(8.19f, 0.342f, 7.81f, 0.342f, 7.576f, 0.576f)
                lineTo(0.576f, 7.576f)
                curveTo(0.342f, 7.81f, 0.342f, 8.19f, 0.576f, 8.424f)
                lineTo(7.576f, 15.424f)
                curveTo(7.811f, 15.658f, 8.19f, 15.658f, 8.424f, 15.424f)
                curveTo(8.658f, 15.19f, 8.658f, 14.811f, 8.424f, 14.576f)
                // Returning along the inner edge through (1.848, 8) gives the arms their
                // thickness. On the upper arm, the outer diagonal x + y = 8.152 and the inner
                // diagonal x + y = 9.848 lie 1.2 units apart.
                lineTo(1.848f, 8.0f)
                lineTo(8.424f, 1.424f)
                curveTo(8.658f, 1.19f, 8.658f, 0.81f, 8.424f, 0.576f)
                close()
            }
        }.build()
        return _playArrowLeft!!
    }

/**
 * Stays null until the first read builds the chevron, and holds the built vector after that.
 */
private var _playArrowLeft: ImageVector? = null
