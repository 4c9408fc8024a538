/*
 * Supplies a 20 by 20 dp vector icon through an extension property on AppIcons, building it once
 * and caching it in a file-private field. The getter checks the cache first. Otherwise it runs
 * ImageVector.Builder with a single filled path made of two closed subpaths, stores the result and
 * returns it.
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

public val AppIcons.PlayDownload: ImageVector
    get() {
        // A non-null field means an earlier call already built the vector, so the same instance is
        // returned and the path is not rebuilt.
        if (_PlayDownload != null) {
            return _PlayDownload!!
        }
        _PlayDownload = ImageVector.Builder(
            name = "PlayDownload",
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = 20f,
            viewportHeight = 20f
        ).apply {
            // Stroke is null, so the stroke width, cap, join and miter values draw nothing; only
            // the opaque fill shows.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // This subpath is an open-topped tray with 1.5-unit walls. Its outer edges lie at
                // x 1.125, x 18.875 and y 18.875, and its inner edges at x 2.625, x 17.375 and y
                // 17.375.
                moveTo(17.375f, 10.0f)
                curveTo(17.375f, 9.586f, 17.711f, 9.251f, 18.125f, 9.25f)
                curveTo(18.539f, 9.25f, 18.875f, 9.586f, 18.875f, 10.0f)
                verticalLineTo(18.125f)
                curveTo(18.875f, 18.539f, 18.539f, 18.875f, 18.125f, 18.875f)
                horizontalLineTo(1.875f)
                curveTo(1.461f, 18.875f, 1.125f, 18.539f, 1.125f, 18.125f)
                verticalLineTo(10.004f)
                curveTo(1.126f, 9.589f, 1.461f, 9.254f, 1.875f, 9.254f)
                curveTo(2.289f, 9.254f, 2.624f, 9.589f, 2.625f, 10.004f)
                verticalLineTo(17.375f)
                horizontalLineTo(17.375f)
                verticalLineTo(10.0f)
                close()
                // This subpath is a vertical shaft 1.5 units wide, from x 9.246 to 10.746, running
                // from y 1.875 down to about y 14.36, where two diagonal arms meet it in a
                // downward point.
                moveTo(9.246f, 1.875f)
                curveTo(9.246f, 1.461f, 9.582f, 1.125f, 9.996f, 1.125f)
                curveTo(10.41f, 1.126f, 10.746f, 1.461f, 10.746f, 1.875f)
                verticalLineTo(11.805f)
                lineTo(13.533f, 9.019f)
                curveTo(13.826f, 8.726f, 14.299f, 8.726f, 14.592f, 9.019f)
                curveTo(14.885f, 9.311f, 14.885f, 9.785f, 14.592f, 10.078f)
                lineTo(10.53f, 14.141f)
                curveTo(10.421f, 14.249f, 10.288f, 14.318f, 10.148f, 14.346f)
                horizontalLineTo(10.146f)
                curveTo(10.123f, 14.35f, 10.1f, 14.351f, 10.077f, 14.353f)
                curveTo(10.05f, 14.356f, 10.024f, 14.362f, 9.996f, 14.362f)
                curveTo(9.773f, 14.362f, 9.573f, 14.262f, 9.436f, 14.106f)
                lineTo(5.408f, 10.078f)
                curveTo(5.115f, 9.785f, 5.115f, 9.311f, 5.408f, 9.019f)
                curveTo(5.701f, 8.726f, 6.174f, 8.726f, 6.467f, 9.019f)
                lineTo(9.246f, 11.797f)
                verticalLineTo(1.875f)
                close()
            }
        }.build()
        return _PlayDownload!!
    }

/**
 * Holds the built vector after the first access and stays null until then.
 */
private var _PlayDownload: ImageVector? = null
