/*
 * Lazily builds a 20 by 20 dp white icon on the first read of AppIcons.PlayAspectRatio, caches it
 * in _playAspectRatio, and returns the cached instance afterwards. The single path holds four
 * closed subpaths: an inner rectangle, two L-shaped corner brackets and an outer rectangle. The
 * frame appears only because the fill rule cancels the area where the two rectangles overlap.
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

val AppIcons.PlayAspectRatio: ImageVector
    get() {
        if (_playAspectRatio != null) {
            return _playAspectRatio!!
        }
        _playAspectRatio = ImageVector
            .Builder(
                name = "PlayAspectRatio",
                defaultWidth = 20.0.dp,
                defaultHeight = 20.0.dp,
                viewportWidth = 20.0f,
                viewportHeight = 20.0f
            ).apply {
                // DefaultFillType is non-zero winding, and that rule creates the hole. On screen
                // the inner rectangle is traced counter-clockwise (top edge leftward) and the
                // outer rectangle clockwise (bottom edge leftward), so their windings sum to 0
                // inside the inner box. Reversing either rectangle would fill the whole square.
                path(
                    fill = SolidColor(Color.White),
                    stroke = null,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType
                ) {
                    // This is the inner edge of the frame: x 2 to 18 and y 2.625 to 17.375, with
                    // tiny curves rounding the corners.
                    moveTo(18.0f, 2.891f)
                    curveTo(18.0f, 2.784f, 17.963f, 2.705f, 17.926f, 2.662f)
                    curveTo(17.908f, 2.642f, 17.892f, 2.632f, 17.885f, 2.628f)
                    curveTo(17.878f, 2.625f, 17.876f, 2.625f, 17.875f, 2.625f)
                    horizontalLineTo(2.125f)
                    curveTo(2.124f, 2.625f, 2.122f, 2.625f, 2.115f, 2.628f)
                    curveTo(2.108f, 2.632f, 2.092f, 2.642f, 2.074f, 2.662f)
                    curveTo(2.037f, 2.705f, 2.0f, 2.784f, 2.0f, 2.891f)
                    verticalLineTo(17.109f)
                    curveTo(2.0f, 17.216f, 2.037f, 17.295f, 2.074f, 17.338f)
                    curveTo(2.092f, 17.358f, 2.108f, 17.368f, 2.115f, 17.372f)
                    curveTo(2.122f, 17.375f, 2.124f, 17.375f, 2.125f, 17.375f)
                    horizontalLineTo(17.875f)
                    curveTo(17.876f, 17.375f, 17.878f, 17.375f, 17.885f, 17.372f)
                    curveTo(17.892f, 17.368f, 17.908f, 17.358f, 17.926f, 17.338f)
                    curveTo(17.963f, 17.295f, 18.0f, 17.216f, 18.0f, 17.109f)
                    verticalLineTo(2.891f)
                    close()
                    // Bottom-right bracket: a vertical arm from x 14.72 to 16.22 running from y
                    // 12.17 down to 15.63, joined to a horizontal arm (y 14.13 to 15.63) that runs
                    // back left to x 12.73. Both arms are 1.5 thick. The bracket lies inside the
                    // cancelled region, so its own winding alone decides its fill, and it fills
                    // whichever direction it is traced.
                    moveTo(14.719f, 12.167f)
                    curveTo(14.719f, 11.752f, 15.054f, 11.417f, 15.469f, 11.417f)
                    curveTo(15.883f, 11.417f, 16.218f, 11.752f, 16.218f, 12.167f)
                    verticalLineTo(14.875f)
                    curveTo(16.218f, 15.29f, 15.883f, 15.625f, 15.469f, 15.625f)
                    horizontalLineTo(12.734f)
                    curveTo(12.32f, 15.625f, 11.985f, 15.29f, 11.985f, 14.875f)
                    curveTo(11.985f, 14.461f, 12.32f, 14.125f, 12.734f, 14.125f)
                    horizontalLineTo(14.719f)
                    verticalLineTo(12.167f)
                    close()
                    // Top-left bracket, mirroring the other one: a vertical arm from x 3.78 to
                    // 5.28 rising from y 8.58 to 4.38, and a horizontal arm (y 4.38 to 5.88)
                    // reaching out to x 8.02.
                    moveTo(3.782f, 7.833f)
                    verticalLineTo(5.125f)
                    curveTo(3.782f, 4.711f, 4.117f, 4.375f, 4.531f, 4.375f)
                    horizontalLineTo(7.266f)
                    curveTo(7.68f, 4.375f, 8.015f, 4.711f, 8.015f, 5.125f)
                    curveTo(8.015f, 5.539f, 7.68f, 5.875f, 7.266f, 5.875f)
                    horizontalLineTo(5.281f)
                    verticalLineTo(7.833f)
                    curveTo(5.281f, 8.247f, 4.945f, 8.584f, 4.531f, 8.584f)
                    curveTo(4.117f, 8.584f, 3.782f, 8.247f, 3.782f, 7.833f)
                    close()
                    // Outer edge: x 0.5 to 19.5 and y 1.125 to 18.875. Against the inner edge,
                    // this makes the frame 1.5 thick on every side (0.5 to 2 horizontally, 1.125
                    // to 2.625 vertically).
                    moveTo(19.5f, 17.109f)
                    curveTo(19.5f, 17.976f, 18.873f, 18.875f, 17.875f, 18.875f)
                    horizontalLineTo(2.125f)
                    curveTo(1.127f, 18.875f, 0.5f, 17.976f, 0.5f, 17.109f)
                    verticalLineTo(2.891f)
                    curveTo(0.5f, 2.024f, 1.127f, 1.125f, 2.125f, 1.125f)
                    horizontalLineTo(17.875f)
                    curveTo(18.873f, 1.125f, 19.5f, 2.024f, 19.5f, 2.891f)
                    verticalLineTo(17.109f)
                    close()
                }
            }.build()
        return _playAspectRatio!!
    }

/**
 * Stays null until the first read, and holds the built vector from then on.
 */
private var _playAspectRatio: ImageVector? = null
