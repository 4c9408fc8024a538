/*
 * Builds two icons as Compose vector images and caches each one in a private file-level variable,
 * so the drawing commands run only on the first read of each extension property.
 * castVolumeDecrease is a single rounded horizontal bar on a 12-unit viewport. castVolumeLow is a
 * speaker outline with a curved band beside it on a 16-unit viewport. Each getter checks its cache
 * and, if it is empty, builds the image with ImageVector.Builder, stores it and returns it.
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
 * Stays null until the first read of castVolumeDecrease, and is reused by every later read.
 */
private var _CastVolumeDecrease: ImageVector? = null

val AppIcons.castVolumeDecrease: ImageVector
    get() {
        // Returning the cached instance keeps repeated reads from rebuilding the path, and callers
        // get the same ImageVector object each time.
        if (_CastVolumeDecrease != null) {
            return _CastVolumeDecrease!!
        }
        // Viewport and default size are both 12, so one path unit maps to one dp at the default
        // size.
        _CastVolumeDecrease = ImageVector.Builder(
            name = "CastVolumeDecrease",
            defaultWidth = 12.0.dp,
            defaultHeight = 12.0.dp,
            viewportWidth = 12.0f,
            viewportHeight = 12.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF121212)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Traces a bar from x 0.75 to 11.25 and y 6.3003 to 7.1997, about 0.9 thick, with
                // half-circle ends of radius about 0.45. Each quarter-curve's control points sit
                // about 0.2485 from its endpoints, roughly 0.45 × 0.552, the usual factor for
                // approximating a circle with cubic Bézier curves.
                moveTo(11.25f, 6.3003f)
                curveTo(11.4985f, 6.3003f, 11.6997f, 6.5015f, 11.6997f, 6.75f)
                curveTo(11.6997f, 6.9985f, 11.4985f, 7.1997f, 11.25f, 7.1997f)
                horizontalLineTo(0.75f)
                curveTo(0.5015f, 7.1997f, 0.3003f, 6.9985f, 0.3003f, 6.75f)
                curveTo(0.3003f, 6.5015f, 0.5015f, 6.3003f, 0.75f, 6.3003f)
                horizontalLineTo(11.25f)
                close()
            }
        }.build()
        return _CastVolumeDecrease!!
    }
/**
 * Cache for castVolumeLow, filled on first read in the same way as the one above.
 */
private var _CastVolumeLow: ImageVector? = null

val AppIcons.castVolumeLow: ImageVector
    get() {
        if (_CastVolumeLow != null) {
            return _CastVolumeLow!!
        }
        _CastVolumeLow = ImageVector.Builder(
            name = "CastVolumeLow",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF00D5FF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // Outer speaker outline: starts at the top (8, 0.9004), runs down the right edge x
                // 8.5996 to y 15.0996, then goes back up through the cone curves and the box
                // spanning x 0.4004 to about 1.7. It winds clockwise in screen coordinates.
                moveTo(8.0f, 0.9004f)
                curveTo(8.3314f, 0.9004f, 8.5996f, 1.1686f, 8.5996f, 1.5f)
                verticalLineTo(14.5f)
                curveTo(8.5996f, 14.8314f, 8.3314f, 15.0996f, 8.0f, 15.0996f)
                curveTo(6.5117f, 15.0996f, 5.2929f, 14.1079f, 4.5049f, 13.252f)
                curveTo(4.0983f, 12.8103f, 3.7754f, 12.3715f, 3.5547f, 12.0439f)
                curveTo(3.4922f, 11.9512f, 3.4399f, 11.8654f, 3.3936f, 11.792f)
                horizontalLineTo(1.7002f)
                curveTo(0.9647f, 11.792f, 0.4004f, 11.1822f, 0.4004f, 10.4697f)
                verticalLineTo(5.4766f)
                curveTo(0.4004f, 4.7641f, 0.9647f, 4.1543f, 1.7002f, 4.1543f)
                horizontalLineTo(3.3965f)
                curveTo(3.4428f, 4.0821f, 3.4952f, 3.9974f, 3.5576f, 3.9063f)
                curveTo(3.7785f, 3.5838f, 4.101f, 3.1514f, 4.5078f, 2.7168f)
                curveTo(5.2974f, 1.8732f, 6.5158f, 0.9004f, 8.0f, 0.9004f)
                close()
                // This subpath winds the other way, running left and down from (7.4004, 2.1826)
                // and then straight up x 7.4004. Under the default non-zero fill rule the two
                // windings cancel, so this area stays empty and the speaker shows as an outline
                // about 1.2 thick.
                moveTo(7.4004f, 2.1826f)
                curveTo(6.6580f, 2.3811f, 5.9632f, 2.9180f, 5.3838f, 3.5371f)
                curveTo(5.0294f, 3.9158f, 4.7438f, 4.2974f, 4.5469f, 4.5850f)
                curveTo(4.4490f, 4.7279f, 4.3741f, 4.8464f, 4.3242f, 4.9277f)
                curveTo(4.2993f, 4.9684f, 4.2805f, 5.0001f, 4.2686f, 5.0205f)
                lineTo(4.2529f, 5.0469f)
                lineTo(4.2090f, 5.1143f)
                curveTo(4.0966f, 5.2638f, 3.9196f, 5.3535f, 3.7295f, 5.3535f)
                horizontalLineTo(1.7002f)
                curveTo(1.6625f, 5.3535f, 1.5996f, 5.3912f, 1.5996f, 5.4766f)
                verticalLineTo(10.4697f)
                curveTo(1.5996f, 10.5550f, 1.6625f, 10.5918f, 1.7002f, 10.5918f)
                horizontalLineTo(3.7295f)
                curveTo(3.9970f, 10.6231f, 4.1626f, 10.7348f, 4.2549f, 10.9023f)
                curveTo(4.3762f, 11.1073f, 4.4518f, 11.2275f, 4.5498f, 11.3730f)
                curveTo(4.7470f, 11.6657f, 5.0329f, 12.0541f, 5.3877f, 12.4395f)
                curveTo(5.9677f, 13.0695f, 6.6610f, 13.6137f, 7.4004f, 13.8154f)
                verticalLineTo(2.1826f)
                close()
                // A curved band right of the speaker spans y about 4.54 to 11.46, with its outer
                // edge reaching x 12.5996 and its inner edge x 11.4004, and rounded ends. It
                // overlaps nothing, so it fills normally.
                moveTo(10.6143f, 4.5410f)
                curveTo(10.8680f, 4.3279f, 11.2458f, 4.3606f, 11.4590f, 4.6143f)
                curveTo(12.1926f, 5.4878f, 12.5996f, 6.6974f, 12.5996f, 8.0f)
                curveTo(12.5996f, 9.2938f, 12.1962f, 10.4953f, 11.4590f, 11.3857f)
                curveTo(11.2458f, 11.6394f, 10.8680f, 11.6721f, 10.6143f, 11.459f)
                curveTo(10.3606f, 11.2458f, 10.3279f, 10.8680f, 10.5410f, 10.6143f)
                curveTo(11.0913f, 9.9591f, 11.4004f, 9.0361f, 11.4004f, 8.0f)
                curveTo(11.4004f, 6.9541f, 11.0879f, 6.0223f, 10.5410f, 5.3857f)
                curveTo(10.3279f, 5.1320f, 10.3606f, 4.7542f, 10.6143f, 4.5410f)
                close()
            }
        }.build()
        return _CastVolumeLow!!
    }
