/*
 * Builds a 16 by 16 dp icon the first time AppIcons.VideoList is read, caches it in a file-private
 * field, and returns that same instance afterwards. One opaque filled path holds six subpaths:
 * four horizontal bars with round ends, a right-pointing triangle outline, and the smaller
 * triangle that hollows it. The hollow comes from the nonzero fill rule and the inner triangle's
 * opposite winding.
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
 * Stays null until the getter is first read; nothing in this file resets it.
 */
private var _VideoList: ImageVector? = null

val AppIcons.VideoList: ImageVector
    get() {
        if (_VideoList != null) {
            return _VideoList!!
        }
        _VideoList = ImageVector.Builder(
            name = "VideoList",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Bottom bar runs the full width from x 0.9 to 15.1 and is 1.2 units tall, between
                // y 13.3 and 14.5. Each end is a semicircle of radius 0.6, made from two cubic
                // curves.
                moveTo(14.5f, 13.3f)
                curveTo(14.8314f, 13.3f, 15.0996f, 13.5683f, 15.0996f, 13.8996f)
                curveTo(15.0996f, 14.231f, 14.8314f, 14.4992f, 14.5f, 14.4992f)
                horizontalLineTo(1.5f)
                curveTo(1.1686f, 14.4992f, 0.9004f, 14.231f, 0.9004f, 13.8996f)
                curveTo(0.9004f, 13.5683f, 1.1686f, 13.3f, 1.5f, 13.3f)
                horizontalLineTo(14.5f)
                close()
                // Second full-width bar with the same height. Its top at y 9.086 sits 4.214 above
                // the bottom bar's top.
                moveTo(14.5f, 9.0862f)
                curveTo(14.8313f, 9.0862f, 15.0994f, 9.3546f, 15.0996f, 9.6858f)
                curveTo(15.0996f, 10.0171f, 14.8314f, 10.2854f, 14.5f, 10.2854f)
                horizontalLineTo(1.5f)
                curveTo(1.1686f, 10.2854f, 0.9004f, 10.0171f, 0.9004f, 9.6858f)
                curveTo(0.9006f, 9.3546f, 1.1688f, 9.0862f, 1.5f, 9.0862f)
                horizontalLineTo(14.5f)
                close()
                // Right-pointing triangle with rounded corners, from x 0.9 to its tip at (5.35,
                // 4.21), traced clockwise on screen.
                moveTo(1.2139f, 1.5735f)
                curveTo(1.4068f, 1.4688f, 1.6419f, 1.4777f, 1.8262f, 1.5969f)
                lineTo(5.0762f, 3.7043f)
                curveTo(5.2467f, 3.8149f, 5.3496f, 4.005f, 5.3496f, 4.2082f)
                curveTo(5.3495f, 4.4114f, 5.2467f, 4.6006f, 5.0762f, 4.7112f)
                lineTo(1.8262f, 6.8186f)
                curveTo(1.6418f, 6.9381f, 1.407f, 6.9469f, 1.2139f, 6.842f)
                curveTo(1.0207f, 6.737f, 0.9004f, 6.5346f, 0.9004f, 6.3147f)
                verticalLineTo(2.1008f)
                curveTo(0.9005f, 1.881f, 1.0207f, 1.6785f, 1.2139f, 1.5735f)
                close()
                // The two upper bars start at x 7.4 instead of 0.9, which leaves room for the
                // triangle on their left. This one lies between y 5.29 and 6.49.
                moveTo(14.5f, 5.2942f)
                curveTo(14.8313f, 5.2942f, 15.0995f, 5.5625f, 15.0996f, 5.8938f)
                curveTo(15.0996f, 6.2252f, 14.8314f, 6.4934f, 14.5f, 6.4934f)
                horizontalLineTo(8.0f)
                curveTo(7.6686f, 6.4934f, 7.4004f, 6.2252f, 7.4004f, 5.8938f)
                curveTo(7.4005f, 5.5625f, 7.6687f, 5.2942f, 8.0f, 5.2942f)
                horizontalLineTo(14.5f)
                close()
                // This inner triangle is traced counter-clockwise, so the nonzero rule removes it.
                // The first triangle then shows as an outline about 1.2 units wide on its left
                // side (x 0.9 against 2.1).
                moveTo(2.0996f, 5.2112f)
                lineTo(3.6465f, 4.2073f)
                lineTo(2.0996f, 3.2043f)
                verticalLineTo(5.2112f)
                close()
                // Top short bar, 1.2 units tall from y 1.5 to 2.7, level with the top of the
                // triangle.
                moveTo(14.5f, 1.5012f)
                curveTo(14.8313f, 1.5012f, 15.0995f, 1.7695f, 15.0996f, 2.1008f)
                curveTo(15.0996f, 2.4322f, 14.8314f, 2.7004f, 14.5f, 2.7004f)
                horizontalLineTo(8.0f)
                curveTo(7.6686f, 2.7004f, 7.4004f, 2.4322f, 7.4004f, 2.1008f)
                curveTo(7.4005f, 1.7695f, 7.6687f, 1.5012f, 8.0f, 1.5012f)
                horizontalLineTo(14.5f)
                close()
            }
        }.build()
        // The field is non-null because the assignment just above always runs before this line.
        return _VideoList!!
    }
