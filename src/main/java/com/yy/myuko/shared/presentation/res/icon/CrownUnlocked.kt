/*
 * Supplies a 22 by 22 icon as a Compose ImageVector through an extension property on AppIcons. It
 * is built on the first read and stored in the file-private _CrownUnlocked field for reuse. Inside
 * one clipped group it paints two paths in order. The first is a shape filled with a two-color
 * gradient from left to right. The second is a straight-edged polygon in a solid color, drawn over
 * it.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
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

public val AppIcons.crownUnlocked: ImageVector
    get() {
        // Later reads return the stored vector and do not rebuild it.
        if (_CrownUnlocked != null) { return _CrownUnlocked!! }
        // This icon uses a 22-unit viewport at 22.dp, unlike the 16-unit icons beside it. One unit
        // is still one dp at the default size.
        _CrownUnlocked = ImageVector.Builder(
            name = "CrownUnlocked",
            defaultWidth = 22.dp,
            defaultHeight = 22.dp,
            viewportWidth = 22f,
            viewportHeight = 22f
        ).apply {
            // The clip is the square from (0, 0) to (22, 22), exactly the viewport. It trims only
            // drawing that would fall outside the icon's bounds.
            group(
                clipPathData = PathData {
                    moveTo(0.0f, 0.0f)
                    horizontalLineToRelative(22.0f)
                    verticalLineToRelative(22.0f)
                    horizontalLineToRelative(-22.0f)
                    close()
                }
            ) {
                // The gradient's start and end share y 10.313, so the color changes only along x,
                // from the first stop at x 0 to the second at x 22. The shape spans x 0.137 to
                // 21.862, so it shows nearly the whole color range.
                path (
                    fill = Brush.linearGradient(
                        0.0f to Color(0xFFFFEDD4),
                        1.0f to Color(0xFFFFBA52),
                        start = Offset(0.0f, 10.313f),
                        end = Offset(22.0f, 10.313f)
                    ),
                    stroke = null,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType
                ) {
                    // The outline starts on the left side and rises through a rounded top point
                    // near (11, 0.5). It comes down the right side and closes along a bottom edge
                    // at y 20.625, with its corners rounded by the curves.
                    moveTo(0.287f, 6.772f)
                    curveTo(0.137f, 5.929f, 0.785f, 5.156f, 1.641f, 5.156f)
                    horizontalLineTo(4.956f)
                    curveTo(5.306f, 5.156f, 5.642f, 5.023f, 5.897f, 4.784f)
                    lineTo(10.06f, 0.882f)
                    curveTo(10.589f, 0.386f, 11.411f, 0.386f, 11.94f, 0.882f)
                    lineTo(16.103f, 4.784f)
                    curveTo(16.358f, 5.023f, 16.694f, 5.156f, 17.044f, 5.156f)
                    horizontalLineTo(20.359f)
                    curveTo(21.215f, 5.156f, 21.862f, 5.929f, 21.713f, 6.772f)
                    lineTo(19.653f, 18.356f)
                    curveTo(19.42f, 19.669f, 18.279f, 20.625f, 16.946f, 20.625f)
                    horizontalLineTo(5.054f)
                    curveTo(3.721f, 20.625f, 2.58f, 19.669f, 2.347f, 18.356f)
                    lineTo(0.287f, 6.772f)
                    close()
                }
                // This path comes after the gradient shape in the group, so it paints on top
                // wherever they overlap.
                path (
                    fill = SolidColor(Color(0xFF623904)),
                    stroke = null,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType
                ) {
                    // The polygon uses only straight lines and spans x 6.875 to 16.5 and y 8.25 to
                    // 16.5. That area lies wholly inside the gradient shape, so all of it appears
                    // on top of the gradient.
                    moveTo(9.635f, 16.5f)
                    horizontalLineTo(7.566f)
                    verticalLineTo(8.94f)
                    horizontalLineTo(6.875f)
                    verticalLineTo(8.254f)
                    horizontalLineTo(9.633f)
                    verticalLineTo(12.228f)
                    lineTo(13.051f, 8.25f)
                    lineTo(16.5f, 8.254f)
                    lineTo(9.635f, 16.5f)
                    close()
                }
            }
        }.build()

        // The assertion holds because _CrownUnlocked was assigned just above.
        return _CrownUnlocked!!
    }

/**
 * The field is private to this file, so only the getter above can set it or read it.
 */
@Suppress("ObjectPropertyName")
private var _CrownUnlocked: ImageVector? = null
