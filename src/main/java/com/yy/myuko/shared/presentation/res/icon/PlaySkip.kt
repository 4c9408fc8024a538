/*
 * Builds a 16 by 16 dp white vector glyph on the first read of AppIcons.PlaySkip and caches it in
 * a private file-level variable, so later reads return the same ImageVector. One path holds three
 * pairs of subpaths: a horizontal bar with a ring on it, a rectangular frame, and a triangle
 * inside the frame. In each pair, the inner subpath winds opposite to the outer one, which makes
 * it a hole under the default nonzero fill rule.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlaySkip: ImageVector
    get() {
        // Only a read that finds the cache null builds the vector, so the path work runs once per
        // cached value.
        if (_PlaySkip != null) {
            return _PlaySkip!!
        }
        _PlaySkip = Builder(name = "PlaySkip", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Bar from x 1.1 to 14.9 at y 13.293 to 14.494, widening into a round knob centred
                // near x 4.499 that spans y 12.189 to 15.599.
                moveTo(4.499f, 12.189f)
                curveTo(5.223f, 12.189f, 5.809f, 12.66f, 6.041f, 13.293f)
                horizontalLineTo(14.301f)
                curveTo(14.632f, 13.293f, 14.9f, 13.563f, 14.9f, 13.894f)
                curveTo(14.9f, 14.225f, 14.632f, 14.494f, 14.301f, 14.494f)
                horizontalLineTo(6.041f)
                curveTo(5.809f, 15.127f, 5.223f, 15.599f, 4.499f, 15.599f)
                curveTo(3.775f, 15.599f, 3.188f, 15.127f, 2.957f, 14.494f)
                horizontalLineTo(1.699f)
                curveTo(1.368f, 14.494f, 1.1f, 14.225f, 1.1f, 13.894f)
                curveTo(1.1f, 13.563f, 1.368f, 13.293f, 1.699f, 13.293f)
                horizontalLineTo(2.958f)
                curveTo(3.189f, 12.66f, 3.775f, 12.189f, 4.499f, 12.189f)
                close()
                // Inner circle 0.9 wide (4.049 to 4.949) at the knob's centre, wound
                // counterclockwise against the clockwise outer edge, so it is cut out and the knob
                // becomes a ring.
                moveTo(4.499f, 13.388f)
                curveTo(4.279f, 13.388f, 4.049f, 13.586f, 4.049f, 13.894f)
                curveTo(4.049f, 14.202f, 4.279f, 14.399f, 4.499f, 14.399f)
                curveTo(4.719f, 14.399f, 4.949f, 14.202f, 4.949f, 13.894f)
                curveTo(4.949f, 13.586f, 4.719f, 13.388f, 4.499f, 13.388f)
                close()
                // Outer edge of the frame, from 0.4 to 15.6 across and 0.4 to 11.178 down, with
                // corners of radius 0.6.
                moveTo(15.0f, 0.4f)
                curveTo(15.331f, 0.4f, 15.6f, 0.668f, 15.6f, 1.0f)
                verticalLineTo(10.579f)
                curveTo(15.599f, 10.91f, 15.331f, 11.178f, 15.0f, 11.178f)
                horizontalLineTo(1.0f)
                curveTo(0.669f, 11.178f, 0.401f, 10.91f, 0.4f, 10.579f)
                verticalLineTo(1.0f)
                curveTo(0.4f, 0.668f, 0.669f, 0.4f, 1.0f, 0.4f)
                horizontalLineTo(15.0f)
                close()
                // Cutting out 1.6 to 14.4 by 1.599 to 9.978 leaves a frame 1.2 units thick on
                // every side, for example 15.6 minus 14.4.
                moveTo(1.6f, 9.978f)
                horizontalLineTo(14.4f)
                verticalLineTo(1.599f)
                horizontalLineTo(1.6f)
                verticalLineTo(9.978f)
                close()
                moveTo(7.024f, 3.783f)
                curveTo(7.223f, 3.68f, 7.462f, 3.695f, 7.646f, 3.824f)
                lineTo(9.745f, 5.297f)
                curveTo(9.905f, 5.41f, 10.001f, 5.593f, 10.001f, 5.789f)
                curveTo(10.001f, 5.984f, 9.905f, 6.167f, 9.745f, 6.28f)
                lineTo(7.646f, 7.753f)
                curveTo(7.462f, 7.882f, 7.223f, 7.898f, 7.024f, 7.794f)
                curveTo(6.826f, 7.691f, 6.701f, 7.486f, 6.701f, 7.262f)
                verticalLineTo(4.315f)
                curveTo(6.701f, 4.091f, 6.826f, 3.886f, 7.024f, 3.783f)
                close()
                // Small counter-wound triangle inside the one spanning x 6.701 to 10.001,
                // hollowing it to an outline.
                moveTo(7.9f, 6.108f)
                lineTo(8.355f, 5.789f)
                lineTo(7.9f, 5.468f)
                verticalLineTo(6.108f)
                close()
            }
        }
        .build()
        return _PlaySkip!!
    }

/**
 * Null until the first read fills it.
 */
private var _PlaySkip: ImageVector? = null
