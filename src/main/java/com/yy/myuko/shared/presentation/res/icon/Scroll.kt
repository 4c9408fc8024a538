/*
 * Builds a 16 by 16 vector icon as an extension property on AppIcons, made on first access and
 * kept in a file-private cache for later reads. One opaque dark fill covers five closed subpaths.
 * They are a rounded outer rectangle, an inner rectangle that cuts the hole, and three rounded
 * bars of different lengths.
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
 * Null until the getter's first run; after that it holds the instance that every read returns.
 */
private var cachedScroll: ImageVector? = null

@Suppress("unused")
val AppIcons.Scroll: ImageVector
        get() {
        if (cachedScroll != null) {
                return cachedScroll!!
        }
        // The 16dp default size over a 16-unit viewport maps one path unit to one dp.
        cachedScroll = ImageVector.Builder(name = "Scroll", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
                // The fill uses non-zero winding, so the hole depends on direction. The outer ring
                // runs clockwise on screen: right along the top, then down the right side. The
                // inner ring runs counterclockwise, down the left side first. Inside the inner
                // ring their windings cancel, and only the border is filled.
                path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth = 1.0f,
                        strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                        pathFillType = DefaultFillType) {
                        // The outer outline spans x 0.4 to 15.6 and y 0.9 to 15.1 with curved
                        // corners. The inner one below spans x 1.6 to 14.4 and y 2.1 to 13.9, so
                        // each side of the border is 1.2 thick.
                        moveTo(13.833f, 0.9004f)
                        curveTo(14.766f, 0.9004f, 15.5994f, 1.6124f, 15.5996f, 2.5830f)
                        verticalLineTo(13.4170f)
                        curveTo(15.5994f, 14.3876f, 14.7660f, 15.0996f, 13.8330f, 15.0996f)
                        horizontalLineTo(2.1670f)
                        curveTo(1.2341f, 15.0996f, 0.4006f, 14.3876f, 0.4004f, 13.4170f)
                        verticalLineTo(2.5830f)
                        curveTo(0.4006f, 1.6124f, 1.2341f, 0.9004f, 2.1670f, 0.9004f)
                        horizontalLineTo(13.833f)
                        close()
                        moveTo(2.1670f, 2.0996f)
                        curveTo(1.8116f, 2.0996f, 1.5998f, 2.3573f, 1.5996f, 2.5830f)
                        verticalLineTo(13.4170f)
                        curveTo(1.5998f, 13.6428f, 1.8116f, 13.9004f, 2.1670f, 13.9004f)
                        horizontalLineTo(13.833f)
                        curveTo(14.1885f, 13.9004f, 14.4002f, 13.6428f, 14.4004f, 13.4170f)
                        verticalLineTo(2.5830f)
                        curveTo(14.4002f, 2.3573f, 14.1885f, 2.0996f, 13.833f, 2.0996f)
                        horizontalLineTo(2.1670f)
                        close()
                        // The bars are traced from bottom to top: y 11.5 from x 4 to 11, y 8 from
                        // x 4 to 9, and y 4.5 from x 4 to 12. Each bar is 1.2 tall with rounded
                        // ends of radius 0.6. They lie inside the hole, so they fill solid.
                        moveTo(11.0f, 10.9004f)
                        curveTo(11.3314f, 10.9004f, 11.5996f, 11.1686f, 11.5996f, 11.5f)
                        curveTo(11.5996f, 11.8314f, 11.3314f, 12.0996f, 11.0f, 12.0996f)
                        horizontalLineTo(4.0f)
                        curveTo(3.6686f, 12.0996f, 3.4004f, 11.8314f, 3.4004f, 11.5f)
                        curveTo(3.4004f, 11.1686f, 3.6686f, 10.9004f, 4.0f, 10.9004f)
                        horizontalLineTo(11.0f)
                        close()
                        moveTo(9.0f, 7.4004f)
                        curveTo(9.3314f, 7.4004f, 9.5996f, 7.6686f, 9.5996f, 8.0f)
                        curveTo(9.5996f, 8.3314f, 9.3314f, 8.5996f, 9.0f, 8.5996f)
                        horizontalLineTo(4.0f)
                        curveTo(3.6686f, 8.5996f, 3.4004f, 8.3314f, 3.4004f, 8.0f)
                        curveTo(3.4004f, 7.6686f, 3.6686f, 7.4004f, 4.0f, 7.4004f)
                        horizontalLineTo(9.0f)
                        close()
                        moveTo(12.0f, 3.9004f)
                        curveTo(12.3314f, 3.9004f, 12.5996f, 4.1686f, 12.5996f, 4.5f)
                        curveTo(12.5996f, 4.8314f, 12.3314f, 5.0996f, 12.0f, 5.0996f)
                        horizontalLineTo(4.0f)
                        curveTo(3.6686f, 5.0996f, 3.4004f, 4.8314f, 3.4004f, 4.5f)
                        curveTo(3.4004f, 4.1686f, 3.6686f, 3.9004f, 4.0f, 3.9004f)
                        horizontalLineTo(12.0f)
                        close()
                }
        }
                .build()
        // Same instance on every call after the first.
        return cachedScroll!!
        }
