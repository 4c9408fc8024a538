/*
 * Exposes an exit glyph as an extension property whose getter builds the vector on the first read,
 * keeps it in a file-private variable and returns that value afterwards. It draws one path in a
 * fixed, fully opaque colour. The path has two contours: a box open on the right and an arrow
 * pointing right.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal val AppIcons.Exit: ImageVector
    get() {
        if (_Exit != null) {
            return _Exit!!
        }
        // The viewport bounds match the path's extents. x reaches 14.2002 at the arrow tip and y
        // reaches 14.1992 at the bottom of the box.
        _Exit = ImageVector.Builder(name = "Exit", defaultWidth = 14.0.dp, defaultHeight = 14.0.dp,
                viewportWidth = 14.2002f, viewportHeight = 14.1992f).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A))) {
                // This box outline is open on the right. The top edge runs from x 7.0967 back to
                // the left, the left side is 1.1992 thick, and the bottom edge runs out to x
                // 7.0996. Each free end is rounded.
                moveTo(7.0967f, 0.0f)
                curveTo(7.428f, 0.0f, 7.6963f, 0.2683f, 7.6963f, 0.5996f)
                curveTo(7.6963f, 0.931f, 7.428f, 1.1992f, 7.0967f, 1.1992f)
                horizontalLineTo(1.1992f)
                verticalLineTo(13.0f)
                horizontalLineTo(7.0996f)
                curveTo(7.431f, 13.0f, 7.6992f, 13.2682f, 7.6992f, 13.5996f)
                curveTo(7.6992f, 13.931f, 7.431f, 14.1992f, 7.0996f, 14.1992f)
                horizontalLineTo(0.5996f)
                curveTo(0.2682f, 14.1992f, 0.0f, 13.931f, 0.0f, 13.5996f)
                verticalLineTo(0.5996f)
                curveTo(0.0f, 0.2682f, 0.2682f, 0.0f, 0.5996f, 0.0f)
                horizontalLineTo(7.0967f)
                close()
                // The arrow is one contour. It runs along the upper head stroke from (9.9258,
                // 3.4258) to the tip near (14.2, 7.1), back along the lower stroke, then along the
                // shaft from x 4.2109 to about 12.15. The shaft is about 1.2 units tall and
                // centred on y 7.0967.
                moveTo(9.9258f, 3.4258f)
                curveTo(10.1601f, 3.1915f, 10.5391f, 3.1915f, 10.7734f, 3.4258f)
                lineTo(14.0059f, 6.6582f)
                curveTo(14.1242f, 6.7677f, 14.2002f, 6.9228f, 14.2002f, 7.0967f)
                curveTo(14.2002f, 7.1378f, 14.1954f, 7.178f, 14.1875f, 7.2168f)
                curveTo(14.1645f, 7.3321f, 14.1079f, 7.439f, 14.0234f, 7.5234f)
                lineTo(10.7734f, 10.7734f)
                curveTo(10.5391f, 11.0078f, 10.1601f, 11.0078f, 9.9258f, 10.7734f)
                curveTo(9.6915f, 10.5391f, 9.6915f, 10.1601f, 9.9258f, 9.9258f)
                lineTo(12.1553f, 7.6963f)
                horizontalLineTo(4.2109f)
                curveTo(3.8796f, 7.6963f, 3.6113f, 7.428f, 3.6113f, 7.0967f)
                curveTo(3.6113f, 6.7653f, 3.8796f, 6.4971f, 4.2109f, 6.4971f)
                horizontalLineTo(12.1494f)
                lineTo(9.9258f, 4.2734f)
                curveTo(9.6915f, 4.0391f, 9.6915f, 3.6601f, 9.9258f, 3.4258f)
                close()
            }
        }.build()
        return _Exit!!
    }

/**
 * Stays null until the getter first runs.
 */
private var _Exit: ImageVector? = null
