/*
 * Supplies a 32 by 32 dp white vector icon through an AppIcons extension property, built on first
 * access and cached in a file-private field. One closed subpath of cubic curves, drawn with no
 * stroke, forms the whole shape.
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

public val AppIcons.PlayLike: ImageVector
    get() {
        if (_PlayLike != null) {
            return _PlayLike!!
        }
        // Viewport and default size are both 32, so one path unit maps to one dp.
        _PlayLike = ImageVector.Builder(
            name = "PlayLike",
            defaultWidth = 32.dp,
            defaultHeight = 32.dp,
            viewportWidth = 32f,
            viewportHeight = 32f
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
                // The curve endpoints are mirrored about x 16. Lobes at x 9.432 and 22.568 reach y
                // 3, and the sides reach x 1 and 31. A notch dips to y 6.206 at the centre, and
                // the lowest point is (16, 29).
                moveTo(22.568f, 3.0f)
                curveTo(19.985f, 3.0f, 17.591f, 4.212f, 16.0f, 6.206f)
                curveTo(14.427f, 4.212f, 12.015f, 3.0f, 9.432f, 3.0f)
                curveTo(4.78f, 3.0f, 1.0f, 6.86f, 1.0f, 11.597f)
                curveTo(1.0f, 14.421f, 2.351f, 16.415f, 3.446f, 18.01f)
                curveTo(6.61f, 22.652f, 14.58f, 28.41f, 14.922f, 28.649f)
                curveTo(15.247f, 28.888f, 15.624f, 29.0f, 16.0f, 29.0f)
                curveTo(16.376f, 29.0f, 16.753f, 28.888f, 17.077f, 28.649f)
                curveTo(17.42f, 28.41f, 25.373f, 22.636f, 28.554f, 18.01f)
                curveTo(29.649f, 16.415f, 31.0f, 14.421f, 31.0f, 11.597f)
                curveTo(31.0f, 6.86f, 27.22f, 3.0f, 22.568f, 3.0f)
                close()
            }
        }.build()
        return _PlayLike!!
    }

/**
 * Null until the first getter call stores the vector.
 */
private var _PlayLike: ImageVector? = null
