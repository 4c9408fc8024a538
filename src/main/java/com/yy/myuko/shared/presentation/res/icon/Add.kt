/*
 * Provides the Add icon as a 16 by 16 dp vector. It is built on the first read of AppIcons.add and
 * served from a private file-level cache after that. The single filled path outlines a plus sign:
 * a horizontal bar from x 1 to 15 and a vertical bar from y about 0.4 to 15.6. Each bar is about
 * 1.2 units thick, with rounded ends.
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

val AppIcons.add: ImageVector
    get() {
        // Returns the cached vector after the first build, so later reads allocate nothing.
        if (_Add != null) return _Add!!
        _Add = ImageVector.Builder(
            name = "Add",
            defaultWidth = 16.dp, defaultHeight = 16.dp,
            viewportWidth = 16f, viewportHeight = 16f
        ).apply {
            // 0xFF1A1A1A is ARGB with full alpha, and no stroke is drawn, so the shape comes only
            // from the fill.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.0313f, 0.4004f)
                curveTo(8.3624f, 0.4011f, 8.6303f, 0.6698f, 8.6299f, 1.001f)
                lineTo(8.6211f, 7.4004f)
                horizontalLineTo(15.0f)
                curveTo(15.3314f, 7.4004f, 15.5996f, 7.6686f, 15.5996f, 8.0f)
                curveTo(15.5996f, 8.3314f, 15.3314f, 8.5996f, 15.0f, 8.5996f)
                horizontalLineTo(8.6201f)
                lineTo(8.6113f, 15.001f)
                curveTo(8.6108f, 15.3323f, 8.3421f, 15.6001f, 8.0108f, 15.5996f)
                curveTo(7.6795f, 15.5991f, 7.4117f, 15.3303f, 7.4121f, 14.999f)
                lineTo(7.4199f, 8.5996f)
                horizontalLineTo(1.0f)
                curveTo(0.6686f, 8.5996f, 0.4004f, 8.3314f, 0.4004f, 8.0f)
                curveTo(0.4004f, 7.6686f, 0.6686f, 7.4004f, 1.0f, 7.4004f)
                horizontalLineTo(7.4219f)
                lineTo(7.4297f, 0.999f)
                curveTo(7.4302f, 0.6678f, 7.7f, 0.4f, 8.0313f, 0.4004f)
                close()
            }
        }.build()
        return _Add!!
    }

/**
 * Holds the built vector and stays null until the getter first runs.
 */
@Suppress("ObjectPropertyName")
private var _Add: ImageVector? = null
