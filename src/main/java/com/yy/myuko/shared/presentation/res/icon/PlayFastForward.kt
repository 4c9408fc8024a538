/*
 * Supplies a 16 by 16 dp white vector icon through an AppIcons extension property, built on first
 * access and then served from a file-private cache field. The shape is one closed subpath drawn
 * with no stroke.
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

public val AppIcons.PlayFastForward: ImageVector
    get() {
        if (_PlayFastForward != null) {
            return _PlayFastForward!!
        }
        // Viewport equals the default size, so one path unit is one dp.
        _PlayFastForward = ImageVector.Builder(
            name = "PlayFastForward",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Traces two rightward-pointing shapes as one outline. The left shape spans x 0.5
                // to 6.927 and the right one x 6.927 to about 15.5. They join along x 6.927
                // between y 6.641 and 9.355, a neck 2.714 units tall.
                moveTo(1.567f, 1.185f)
                curveTo(1.388f, 1.003f, 1.119f, 0.949f, 0.886f, 1.048f)
                curveTo(0.652f, 1.146f, 0.5f, 1.378f, 0.5f, 1.635f)
                verticalLineTo(14.363f)
                curveTo(0.5f, 14.62f, 0.652f, 14.852f, 0.886f, 14.951f)
                curveTo(1.119f, 15.049f, 1.388f, 14.995f, 1.567f, 14.813f)
                lineTo(6.927f, 9.355f)
                verticalLineTo(14.363f)
                curveTo(6.927f, 14.62f, 7.101f, 14.852f, 7.368f, 14.951f)
                curveTo(7.635f, 15.049f, 7.942f, 14.995f, 8.146f, 14.813f)
                // The right shape's tip is rounded by the curve between x 15.29 and 15.569,
                // centred near y 8.
                lineTo(15.29f, 8.449f)
                curveTo(15.569f, 8.2f, 15.569f, 7.797f, 15.29f, 7.548f)
                lineTo(8.146f, 1.185f)
                curveTo(7.942f, 1.003f, 7.635f, 0.949f, 7.368f, 1.048f)
                curveTo(7.101f, 1.146f, 6.927f, 1.378f, 6.927f, 1.635f)
                verticalLineTo(6.641f)
                lineTo(1.567f, 1.185f)
                close()
            }
        }.build()
        return _PlayFastForward!!
    }

/**
 * Null until the getter first builds the vector.
 */
private var _PlayFastForward: ImageVector? = null
