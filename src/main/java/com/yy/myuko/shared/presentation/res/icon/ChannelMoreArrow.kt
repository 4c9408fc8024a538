/*
 * Builds a downward chevron outline as a filled Compose ImageVector on the first read of the
 * AppIcons extension property, and returns that same instance on every later read. The getter
 * checks the file-private cache field and runs ImageVector.Builder only when the field is null.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.channelMoreArrow: ImageVector
    get() {
        // A non-null cache skips the build, so the path data becomes a vector only on the first
        // read.
        if (_ChannelMoreArrow != null) {
            return _ChannelMoreArrow!!
        }
        _ChannelMoreArrow = Builder(name = "ChannelMoreArrow", defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // Stroke is null, so only the fill is drawn and the stroke width, cap, join and miter
            // values have no visible effect; the path is one closed contour, so the EvenOdd rule
            // fills it the same as nonzero would.
            path(fill = SolidColor(Color(0xFF181818)), stroke = null, strokeLineWidth = 1.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = PathFillType.EvenOdd) {
                moveTo(14.576f, 4.176f)
                curveTo(14.81f, 3.941f, 15.189f, 3.941f, 15.424f, 4.176f)
                curveTo(15.658f, 4.41f, 15.658f, 4.789f, 15.424f, 5.023f)
                lineTo(8.424f, 12.023f)
                curveTo(8.189f, 12.258f, 7.81f, 12.258f, 7.576f, 12.023f)
                lineTo(0.576f, 5.023f)
                curveTo(0.342f, 4.789f, 0.342f, 4.41f, 0.576f, 4.176f)
                curveTo(0.81f, 3.941f, 1.189f, 3.941f, 1.424f, 4.176f)
                // The right arm's inner edge lies on x + y = 18.752 and its outer edge on x + y =
                // 20.447, so the arm is (20.447 - 18.752) / √2 ≈ 1.2 units thick.
                lineTo(8.0f, 10.752f)
                lineTo(14.576f, 4.176f)
                close()
            }
        }
        .build()
        return _ChannelMoreArrow!!
    }

private var _ChannelMoreArrow: ImageVector? = null
