/*
 * Supplies a 16 by 16 dp white vector icon through an AppIcons extension property, built once by
 * ImageVector.Builder and cached in a file-private field for later reads. Its single path holds
 * two closed subpaths, a narrow left strip and a larger right shape, separated by a vertical gap.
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

public val AppIcons.PlayLikeClicked: ImageVector
    get() {
        // Returns the cached vector when an earlier access has already built it.
        if (_PlayLikeClicked != null) {
            return _PlayLikeClicked!!
        }
        _PlayLikeClicked = ImageVector.Builder(
            name = "PlayLikeClicked",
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
                // Left strip: x 0.4 to 3.263 and y 7.31 to 15.601, square on its right side and
                // rounded on its left.
                moveTo(2.572f, 7.31f)
                curveTo(2.954f, 7.31f, 3.263f, 7.62f, 3.263f, 8.001f)
                verticalLineTo(14.91f)
                curveTo(3.262f, 15.291f, 2.954f, 15.601f, 2.572f, 15.601f)
                horizontalLineTo(1.781f)
                verticalLineTo(15.599f)
                curveTo(1.227f, 15.606f, 0.883f, 15.193f, 0.72f, 14.898f)
                curveTo(0.535f, 14.565f, 0.43f, 14.145f, 0.402f, 13.711f)
                curveTo(0.401f, 13.696f, 0.4f, 13.681f, 0.4f, 13.666f)
                verticalLineTo(9.313f)
                curveTo(0.4f, 9.299f, 0.401f, 9.285f, 0.402f, 9.271f)
                verticalLineTo(9.27f)
                curveTo(0.43f, 8.837f, 0.534f, 8.408f, 0.71f, 8.065f)
                curveTo(0.853f, 7.787f, 1.19f, 7.304f, 1.781f, 7.312f)
                verticalLineTo(7.31f)
                horizontalLineTo(2.572f)
                close()
                // Right shape: it starts at its top point (7.292, 0.4) and arcs over to x 10.057.
                // It then steps right at y 5.237 to x 13.512 and runs down a slanted right side
                // from x 15.576 to 14.623. It closes along y 15.6 back to x 4.349.
                moveTo(7.292f, 0.4f)
                curveTo(8.818f, 0.4f, 10.056f, 1.638f, 10.057f, 3.164f)
                verticalLineTo(5.237f)
                horizontalLineTo(13.512f)
                curveTo(14.117f, 5.233f, 14.694f, 5.492f, 15.092f, 5.949f)
                lineTo(15.231f, 6.129f)
                curveTo(15.531f, 6.561f, 15.656f, 7.095f, 15.576f, 7.621f)
                lineTo(14.623f, 13.84f)
                curveTo(14.468f, 14.859f, 13.588f, 15.608f, 12.558f, 15.6f)
                lineTo(5.039f, 15.601f)
                curveTo(4.856f, 15.601f, 4.68f, 15.528f, 4.551f, 15.398f)
                curveTo(4.421f, 15.269f, 4.349f, 15.093f, 4.349f, 14.91f)
                // The left edge sits at x 4.349, so the gap to the strip is 4.349 minus 3.263, or
                // 1.086 units.
                verticalLineTo(7.31f)
                curveTo(4.349f, 7.229f, 4.362f, 7.15f, 4.39f, 7.074f)
                lineTo(6.643f, 0.856f)
                curveTo(6.742f, 0.583f, 7.001f, 0.401f, 7.292f, 0.4f)
                close()
            }
        }.build()
        return _PlayLikeClicked!!
    }

/**
 * Null until the first read of the property builds the icon.
 */
private var _PlayLikeClicked: ImageVector? = null
