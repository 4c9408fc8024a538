/*
 * Lazily builds a 16 by 16 dp gift-box outline icon as one filled path and stores it in a private
 * variable, so every read after the first returns the same ImageVector. The outer contour traces a
 * bow of two ribbons meeting below the top centre, then a wide lid and a narrower box body. Three
 * inner rectangles are traced in the opposite direction, so the non-zero fill cuts them out. This
 * leaves 1.2-unit outlines and a central vertical ribbon.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Gift: ImageVector
    get() {
        // Returns the cached icon when it is present, so the building below happens only on the
        // first access.
        if (_gift != null) {
            return _gift!!
        }
        _gift = ImageVector.Builder(name = "Gift", defaultWidth = 16.dp, defaultHeight = 16.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                // Right bow ribbon: a rounded end near (11.4, 1.0), then a straight edge down to
                // where it meets the lid top at x 9.08.
                moveTo(x = 10.667f, y = 0.5006f)
                curveTo(10.9426f, 0.317f, 11.3152f, 0.3913f, 11.499f, 0.6666f)
                curveTo(11.6828f, 0.9422f, 11.6084f, 1.3147f, 11.333f, 1.4986f)
                lineTo(x = 9.0801f, y = 3.0006f)
                horizontalLineTo(x = 15.0f)
                curveTo(15.3314f, 3.0006f, 15.5996f, 3.2688f, 15.5996f, 3.6002f)
                verticalLineTo(y = 6.6002f)
                curveTo(15.5994f, 6.9313f, 15.3312f, 7.1998f, 15.0f, 7.1998f)
                // The lid's right edge is at 15.6, but the body's right edge is at 14.6, so the
                // outline steps in by 1 unit at y 7.2 before running down the body.
                horizontalLineTo(x = 14.5996f)
                verticalLineTo(y = 15.0006f)
                curveTo(14.5994f, 15.3317f, 14.3312f, 15.6002f, 14.0f,
                        15.6002f)
                horizontalLineTo(x = 2.0f)
                curveTo(1.6688f, 15.6002f, 1.4007f,
                        15.3317f, 1.4004f, 15.0006f)
                verticalLineTo(y = 7.1998f)
                horizontalLineTo(x = 1.0f)
                curveTo(0.6688f,
                        7.1998f, 0.4007f, 6.9313f, 0.4004f, 6.6002f)
                verticalLineTo(y = 3.6002f)
                curveTo(0.4004f,
                        3.2688f, 0.6686f, 3.0006f, 1.0f, 3.0006f)
                horizontalLineTo(x = 6.9199f)
                // The left ribbon mirrors the right one about x 8 (6.92 = 16 - 9.08, 4.667 = 16 -
                // 11.333). The two inner edges meet at (8, 2.278) and form the V of the bow.
                lineTo(x = 4.667f, y = 1.4986f)
                curveTo(4.3916f, 1.3147f,
                        4.3173f, 0.9422f, 4.501f, 0.6666f)
                curveTo(4.6849f, 0.3913f,
                        5.0575f, 0.317f, 5.333f, 0.5006f)
                lineTo(x = 8.0f, y = 2.2779f)
                lineTo(x = 10.667f,
                        y = 0.5006f)
                close()
                // The left body panel covers x 2.6 to 7.4 and y 7.2 to 14.4. It is traced counter
                // to the outer contour, so the non-zero fill leaves it empty. Its edges sit 1.2
                // units inside the body's sides and bottom.
                moveTo(x = 2.5996f, y = 14.4f)
                horizontalLineTo(x
                = 7.4004f)
                verticalLineTo(y = 7.1998f)
                horizontalLineTo(x = 2.5996f)
                verticalLineTo(y
                = 14.4f)
                close()
                // The right panel mirrors the left one. The 1.2-unit gap between x 7.4 and 8.6
                // stays filled and forms the vertical ribbon.
                moveTo(x = 8.5996f, y = 14.4f)
                horizontalLineTo(x
                = 13.4004f)
                verticalLineTo(y = 7.1998f)
                horizontalLineTo(x = 8.5996f)
                verticalLineTo(y
                = 14.4f)
                close()
                // The lid cut-out spans y 4.2 to 6.0, leaving 1.2-unit bands above and below it.
                // The lower band ends at y 7.2, exactly where both panels begin.
                moveTo(x = 1.5996f, y = 6.0006f)
                horizontalLineTo(x =
                        14.4004f)
                verticalLineTo(y = 4.1998f)
                horizontalLineTo(x = 1.5996f)
                verticalLineTo(y
                        = 6.0006f)
                close()
            }
        }
        .build()
        return _gift!!
    }

/**
 * Null until the getter first runs; after that it holds the built icon.
 */
private var _gift: ImageVector? = null
