/*
 * Builds a 16 by 16 icon of a ring with a diagonal handle, cached in a file-private field on first
 * access just like the other icons here. Its fill is opaque white rather than dark.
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

private var cachedSearch: ImageVector? = null

@Suppress("unused")
val AppIcons.Search: ImageVector
        get() {
        if (cachedSearch != null) {
                return cachedSearch!!
        }
        cachedSearch = ImageVector.Builder(name = "Search", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth
                = 16.0f, viewportHeight = 16.0f).apply {
                path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 1.0f,
                        strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                        pathFillType = DefaultFillType) {
                        // The outer edge is a circle centred at (7.312, 7.312) with radius 6.912,
                        // built from cubic curves. It breaks at the lower right, where two lines
                        // run out to a rounded handle tip near (15.425, 15.425).
                        moveTo(7.312f, 0.4f)
                        curveTo(11.129f, 0.4f, 14.224f, 3.494f, 14.224f, 7.312f)
                        curveTo(14.224f, 9.004f, 13.614f, 10.554f, 12.604f, 11.756f)
                        lineTo(15.425f, 14.576f)
                        curveTo(15.659f, 14.811f, 15.659f, 15.191f, 15.425f, 15.425f)
                        curveTo(15.191f, 15.659f, 14.811f, 15.659f, 14.576f, 15.425f)
                        lineTo(11.756f, 12.604f)
                        curveTo(10.554f, 13.614f, 9.004f, 14.224f, 7.312f, 14.224f)
                        curveTo(3.494f, 14.224f, 0.4f, 11.129f, 0.4f, 7.312f)
                        curveTo(0.401f, 3.494f, 3.494f, 0.401f, 7.312f, 0.4f)
                        close()
                        // The inner circle has radius 5.712 and winds counterclockwise on screen,
                        // while the outer edge winds clockwise. Non-zero winding therefore cuts it
                        // out and leaves a ring 1.2 wide.
                        moveTo(7.312f, 1.6f)
                        curveTo(4.157f, 1.6f, 1.6f, 4.157f, 1.6f, 7.312f)
                        curveTo(1.6f, 10.466f, 4.157f, 13.023f, 7.312f, 13.023f)
                        curveTo(10.466f, 13.023f, 13.023f, 10.466f, 13.023f, 7.312f)
                        curveTo(13.023f, 4.157f, 10.466f, 1.6f, 7.312f, 1.6f)
                        close()
                }
        }
                .build()
        return cachedSearch!!
        }
