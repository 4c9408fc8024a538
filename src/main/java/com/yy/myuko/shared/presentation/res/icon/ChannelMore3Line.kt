/*
 * Builds a three-bar icon as a 16-unit Compose vector image, once on the first read of
 * channelMore3Line, and keeps it in a private variable for later reads.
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

/**
 * Stays null until the getter's first call; reads after that skip the builder.
 */
private var _ChannelMore3Line: ImageVector? = null

val AppIcons.channelMore3Line: ImageVector
    get() {
        if (_ChannelMore3Line != null) {
            return _ChannelMore3Line!!
        }
        _ChannelMore3Line = ImageVector.Builder(
            name = "ChannelMore3Line",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // One path holds all three bars as separate closed subpaths. They never overlap, so
            // the default fill rule fills each one.
            path(
                fill = SolidColor(Color(0xFF181818)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Bottom bar: x 0.4 to 15.6, y 13.4 to 14.6, with ends rounded at radius 0.6. The
                // control offset 0.331 is about 0.6 × 0.552, the usual factor for making a quarter
                // circle from a cubic curve.
                moveTo(15.0f, 13.4f)
                curveTo(15.331f, 13.4f, 15.6f, 13.669f, 15.6f, 14.0f)
                curveTo(15.6f, 14.331f, 15.331f, 14.6f, 15.0f, 14.6f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 14.6f, 0.4f, 14.331f, 0.4f, 14.0f)
                curveTo(0.4f, 13.669f, 0.669f, 13.4f, 1.0f, 13.4f)
                horizontalLineTo(15.0f)
                close()
                // The middle and top bars repeat the same shape shifted up by 6 each time, centred
                // at y 8 and y 2.
                moveTo(15.0f, 7.4f)
                curveTo(15.331f, 7.4f, 15.6f, 7.669f, 15.6f, 8.0f)
                curveTo(15.6f, 8.331f, 15.331f, 8.6f, 15.0f, 8.6f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 8.6f, 0.4f, 8.331f, 0.4f, 8.0f)
                curveTo(0.4f, 7.669f, 0.669f, 7.4f, 1.0f, 7.4f)
                horizontalLineTo(15.0f)
                close()
                moveTo(15.0f, 1.4f)
                curveTo(15.331f, 1.4f, 15.6f, 1.669f, 15.6f, 2.0f)
                curveTo(15.6f, 2.331f, 15.331f, 2.6f, 15.0f, 2.6f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 2.6f, 0.4f, 2.331f, 0.4f, 2.0f)
                curveTo(0.4f, 1.669f, 0.669f, 1.4f, 1.0f, 1.4f)
                horizontalLineTo(15.0f)
                close()
            }
        }.build()
        return _ChannelMore3Line!!
    }
