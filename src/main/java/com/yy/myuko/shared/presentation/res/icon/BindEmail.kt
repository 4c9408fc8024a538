/*
 * Provides a 16 by 16 envelope-like outline, a rectangle with a V-shaped flap, with a plus sign at
 * its lower right. It is cached in a private var and built on the first read. Every stroke is
 * drawn as a filled outline about 1.2 units wide. Pairs of small curveTo calls form the round end
 * caps.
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

val AppIcons.BindEmail: ImageVector
    get() {
        // The !! is needed because a mutable top-level property cannot be smart-cast, even right
        // after the null check.
        if (_bindEmail != null) {
            return _bindEmail!!
        }
        _bindEmail = ImageVector.Builder(
            name = "BindEmail",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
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
                pathFillType = DefaultFillType
            ) {
                // The plus sign is centered at (12.5, 11.75). Its arms are 1.2 wide (11.9004 to
                // 13.0996) and about 6.2 long, and each arm end is rounded by two quarter curves
                // of radius 0.6.
                moveTo(12.5f, 8.6504f)
                curveTo(12.8314f, 8.6504f, 13.0996f, 8.9186f, 13.0996f, 9.25f)
                verticalLineTo(11.1504f)
                horizontalLineTo(15f)
                curveTo(15.3314f, 11.1504f, 15.5996f, 11.4186f, 15.5996f, 11.75f)
                curveTo(15.5996f, 12.0814f, 15.3314f, 12.3496f, 15f, 12.3496f)
                horizontalLineTo(13.0996f)
                verticalLineTo(14.25f)
                curveTo(13.0996f, 14.5814f, 12.8314f, 14.8496f, 12.5f, 14.8496f)
                curveTo(12.1686f, 14.8496f, 11.9004f, 14.5814f, 11.9004f, 14.25f)
                verticalLineTo(12.3496f)
                horizontalLineTo(10f)
                curveTo(9.6686f, 12.3496f, 9.4004f, 12.0814f, 9.4004f, 11.75f)
                curveTo(9.4004f, 11.4186f, 9.6686f, 11.1504f, 10f, 11.1504f)
                horizontalLineTo(11.9004f)
                verticalLineTo(9.25f)
                curveTo(11.9004f, 8.9186f, 12.1686f, 8.6504f, 12.5f, 8.6504f)
                close()
                // The frame outline winds clockwise on screen. Its right side stops at y = 8.35
                // and its bottom edge stops at x = 8.6, which leaves the lower right corner open
                // for the plus sign. The inner edge dips into a V whose lowest point is near (8,
                // 8.35).
                moveTo(14f, 1.1504f)
                curveTo(14.8837f, 1.1504f, 15.5996f, 1.8664f, 15.5996f, 2.75f)
                verticalLineTo(7.75f)
                // A rounded cap centered at (15, 7.75) with radius 0.6 ends the right side.
                curveTo(15.5996f, 8.0814f, 15.3314f, 8.3496f, 15f, 8.3496f)
                curveTo(14.6686f, 8.3496f, 14.4004f, 8.0814f, 14.4004f, 7.75f)
                verticalLineTo(3.1934f)
                curveTo(14.3945f, 3.1987f, 14.39f, 3.2058f, 14.3838f, 3.211f)
                lineTo(8.3838f, 8.211f)
                curveTo(8.1614f, 8.3962f, 7.8387f, 8.3962f, 7.6162f, 8.211f)
                lineTo(1.6162f, 3.211f)
                curveTo(1.61f, 3.2058f, 1.6056f, 3.1987f, 1.5996f, 3.1934f)
                verticalLineTo(12.75f)
                curveTo(1.5996f, 12.9709f, 1.7791f, 13.1504f, 2f, 13.1504f)
                horizontalLineTo(8f)
                curveTo(8.3314f, 13.1504f, 8.5996f, 13.4186f, 8.5996f, 13.75f)
                curveTo(8.5996f, 14.0814f, 8.3314f, 14.3496f, 8f, 14.3496f)
                horizontalLineTo(2f)
                curveTo(1.1164f, 14.3496f, 0.4004f, 13.6337f, 0.4004f, 12.75f)
                verticalLineTo(2.75f)
                curveTo(0.4004f, 1.8664f, 1.1164f, 1.1504f, 2f, 1.1504f)
                horizontalLineTo(14f)
                close()
                // This triangle's signed area has the opposite sign to the frame's, so the
                // non-zero rule subtracts it. That leaves only a 1.2-unit band between y = 1.15
                // and y = 2.35 along the top, plus a thin band along the V.
                moveTo(8f, 6.9688f)
                lineTo(13.544f, 2.3496f)
                horizontalLineTo(2.4561f)
                lineTo(8f, 6.9688f)
                close()
            }
        }.build()
        return _bindEmail!!
    }

/**
 * Null until BindEmail is first read; after that it holds the single built image.
 */
private var _bindEmail: ImageVector? = null
