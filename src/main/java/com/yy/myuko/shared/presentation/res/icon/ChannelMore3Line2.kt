/*
 * Builds a variant of the three-bar icon whose middle bar is shorter on the left, as a 16-unit
 * Compose vector image created on the first read of channelMore3Line2 and cached afterwards.
 * Unlike the single-path version, each bar is its own path node with its own copy of the fill
 * settings. One bar's colour or alpha can therefore change without touching the others.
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
 * Null until the first read; then every read returns this instance.
 */
private var _ChannelMore3Line2: ImageVector? = null

val AppIcons.channelMore3Line2: ImageVector
    get() {
        if (_ChannelMore3Line2 != null) {
            return _ChannelMore3Line2!!
        }
        _ChannelMore3Line2 = ImageVector.Builder(
            name = "ChannelMore3Line2",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // Middle bar, centred at y 8, starts at x 2.4 rather than 0.4, so it is 13.2 long
            // against 15.2 for the other bars. Using lineTo at the same y draws the same edge that
            // horizontalLineTo draws in the other paths.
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
                moveTo(15.000f, 7.400f)
                curveTo(15.331f, 7.400f, 15.600f, 7.669f, 15.600f, 8.000f)
                curveTo(15.600f, 8.331f, 15.331f, 8.600f, 15.000f, 8.600f)
                lineTo(3.000f, 8.600f)
                curveTo(2.669f, 8.600f, 2.400f, 8.331f, 2.400f, 8.000f)
                curveTo(2.400f, 7.669f, 2.669f, 7.400f, 3.000f, 7.400f)
                lineTo(15.000f, 7.400f)
                close()
            }
            // Bottom bar: y 13.4 to 14.6, with ends rounded at radius 0.6.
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
                moveTo(15.000f, 13.400f)
                curveTo(15.331f, 13.400f, 15.600f, 13.669f, 15.600f, 14.000f)
                curveTo(15.600f, 14.331f, 15.331f, 14.600f, 15.000f, 14.600f)
                horizontalLineTo(1.000f)
                curveTo(0.669f, 14.600f, 0.400f, 14.331f, 0.400f, 14.000f)
                curveTo(0.400f, 13.669f, 0.669f, 13.400f, 1.000f, 13.400f)
                horizontalLineTo(15.000f)
                close()
            }
            // Top bar: y 1.4 to 2.6. The bars are drawn middle, bottom, top, but none overlap, so
            // the order does not change the image.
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
                moveTo(15.000f, 1.400f)
                curveTo(15.331f, 1.400f, 15.600f, 1.669f, 15.600f, 2.000f)
                curveTo(15.600f, 2.331f, 15.331f, 2.600f, 15.000f, 2.600f)
                horizontalLineTo(1.000f)
                curveTo(0.669f, 2.600f, 0.400f, 2.331f, 0.400f, 2.000f)
                curveTo(0.400f, 1.669f, 0.669f, 1.400f, 1.000f, 1.400f)
                horizontalLineTo(15.000f)
                close()
            }
        }.build()
        // The cache was assigned just above, so it is non-null here.
        return _ChannelMore3Line2!!
    }
