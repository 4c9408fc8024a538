/*
 * Supplies a 16 by 16 icon of a folder outline holding a downward arrow, built as one filled path
 * of three subpaths and cached in a private field after the first read. The hollow outline relies
 * on the default non-zero fill rule. The inner subpath winds the opposite way from the outer one,
 * so their windings cancel and the inside stays empty.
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

public val AppIcons.DownloadList: ImageVector
    get() {
        if (_DownloadList != null) {
            return _DownloadList!!
        }
        _DownloadList = Builder(
            name = "DownloadList", defaultWidth =
            16.0.dp, defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight =
            16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                4.0f, pathFillType = DefaultFillType
            ) {
                // Outer folder edge, traced clockwise on screen. From the tab corner it steps down
                // to y 2.293 at x 8.2022, then runs across the top, down the right side, along the
                // bottom and up the left side to close at the tab.
                moveTo(6.2549f, 0.9082f)
                curveTo(6.3506f, 0.9239f, 6.4414f, 0.9625f, 6.5195f, 1.0215f)
                lineTo(8.2022f, 2.293f)
                horizontalLineTo(14.2627f)
                curveTo(14.9896f, 2.293f, 15.5996f, 2.8737f, 15.5996f, 3.6152f)
                verticalLineTo(13.7774f)
                curveTo(15.5996f, 14.5189f, 14.9896f, 15.0996f, 14.2627f, 15.0996f)
                horizontalLineTo(1.7373f)
                curveTo(1.0104f, 15.0996f, 0.4004f, 14.5189f, 0.4004f, 13.7774f)
                verticalLineTo(2.2227f)
                curveTo(0.4004f, 1.4811f, 1.0104f, 0.9004f, 1.7373f, 0.9004f)
                horizontalLineTo(6.1582f)
                lineTo(6.2549f, 0.9082f)
                close()
                // Inner folder edge, traced counter-clockwise so the non-zero rule leaves it
                // unfilled. Its left wall sits at x 1.5996 against the outer wall at 0.4004, which
                // gives a border about 1.2 units thick. Reversing the direction of this subpath
                // would fill the folder solid.
                moveTo(1.7373f, 2.0996f)
                curveTo(1.6504f, 2.0996f, 1.5996f, 2.1664f, 1.5996f, 2.2227f)
                verticalLineTo(13.7774f)
                curveTo(1.5996f, 13.8336f, 1.6503f, 13.9004f, 1.7373f, 13.9004f)
                horizontalLineTo(14.2627f)
                curveTo(14.3497f, 13.9004f, 14.4004f, 13.8336f, 14.4004f, 13.7774f)
                verticalLineTo(3.6152f)
                curveTo(14.4004f, 3.559f, 14.3497f, 3.4932f, 14.2627f, 3.4932f)
                horizontalLineTo(8.0f)
                curveTo(7.8694f, 3.4932f, 7.7419f, 3.4499f, 7.6377f, 3.3711f)
                lineTo(5.9561f, 2.0996f)
                horizontalLineTo(1.7373f)
                close()
                // Arrow centred on x 8: the shaft spans x 7.4004 to 8.5996, from y 5.9561 down to
                // where the arms branch near y 10.18. The tip of the head is at about (8, 12.21).
                moveTo(8.0f, 5.9561f)
                curveTo(8.3314f, 5.9561f, 8.5996f, 6.2243f, 8.5996f, 6.5557f)
                verticalLineTo(10.1807f)
                // The right arm runs out from the shaft to its rounded end near (10.64, 9.02),
                // then back along its lower edge to the tip. The left arm mirrors it and ends near
                // (5.36, 9.03).
                lineTo(9.791f, 9.0156f)
                curveTo(10.0278f, 8.7841f, 10.4079f, 8.7879f, 10.6397f, 9.0244f)
                curveTo(10.8712f, 9.2611f, 10.8673f, 9.6413f, 10.6309f, 9.8731f)
                lineTo(8.4268f, 12.0303f)
                curveTo(8.3967f, 12.0609f, 8.3633f, 12.0877f, 8.3272f, 12.1113f)
                curveTo(8.3181f, 12.1173f, 8.3081f, 12.1215f, 8.2988f, 12.127f)
                curveTo(8.2105f, 12.1783f, 8.1096f, 12.2109f, 8.0f, 12.2109f)
                lineTo(7.9981f, 12.21f)
                curveTo(7.9591f, 12.21f, 7.9202f, 12.2067f, 7.8819f, 12.1992f)
                curveTo(7.8688f, 12.1966f, 7.8565f, 12.191f, 7.8438f, 12.1875f)
                curveTo(7.747f, 12.1618f, 7.6547f, 12.1149f, 7.5781f, 12.04f)
                lineTo(5.3701f, 9.8779f)
                curveTo(5.1334f, 9.6461f, 5.1295f, 9.2661f, 5.3613f, 9.0293f)
                curveTo(5.5932f, 8.7928f, 5.9733f, 8.7888f, 6.21f, 9.0205f)
                lineTo(7.4004f, 10.1856f)
                verticalLineTo(6.5557f)
                curveTo(7.4004f, 6.2243f, 7.6686f, 5.9561f, 8.0f, 5.9561f)
                close()
            }
        }
            .build()
        return _DownloadList!!
    }

private var _DownloadList: ImageVector? = null
