/*
 * Builds the refresh icon as a Compose ImageVector on the first read of AppIcons.Refresh and keeps
 * it in the private _Refresh, so later reads reuse that instance. The shape is one filled contour:
 * an open ring around (8, 8) with an arrow tip at its upper right. The line weight therefore comes
 * from the outline geometry, not from a stroke.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The cache is one top-level field, so every AppIcons receiver gets the same vector. Viewport and
 * default size are both 16, so one unit is 1 dp by default; drawn at 24.dp, the 1.2-unit ring is
 * about 1.8 dp thick.
 */
public val AppIcons.Refresh: ImageVector
    get() {
        if (_Refresh != null) {
            // The !! is needed because Kotlin cannot smart-cast a mutable top-level var after its
            // null check.
            return _Refresh!!
        }
        _Refresh = ImageVector.Builder(
            name = "Refresh",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                // The outer edge of the ring has radius 7.5996 from (8, 8) and the inner edge has
                // radius 6.4004, which gives a width of 1.1992 units.
                moveTo(8.0f, 0.4004f)
                curveTo(10.0985f, 0.4004f, 11.9994f, 1.2513f, 13.374f, 2.626f)
                curveTo(13.6432f, 2.8952f, 14.0334f, 3.3162f, 14.4004f, 3.7178f)
                // From here to the 11.5 horizontal, the contour traces the arrow tip: up the bar
                // at x 14.4004, over its rounded top, then down and round the corner into the
                // horizontal bar.
                verticalLineTo(1.7783f)
                curveTo(14.4004f, 1.447f, 14.6686f, 1.1787f, 15.0f, 1.1787f)
                curveTo(15.3314f, 1.1787f, 15.5996f, 1.447f, 15.5996f, 1.7783f)
                verticalLineTo(5.2783f)
                curveTo(15.5996f, 5.2836f, 15.5978f, 5.2888f, 15.5977f, 5.294f)
                curveTo(15.5971f, 5.3143f, 15.5944f, 5.3343f, 15.5918f, 5.3545f)
                curveTo(15.5892f, 5.375f, 15.5867f, 5.3952f, 15.582f, 5.415f)
                curveTo(15.578f, 5.4323f, 15.572f, 5.4489f, 15.5664f, 5.4658f)
                curveTo(15.5602f, 5.4847f, 15.5549f, 5.5035f, 15.5469f, 5.5215f)
                curveTo(15.5383f, 5.5408f, 15.5273f, 5.5587f, 15.5166f, 5.5772f)
                curveTo(15.5075f, 5.5928f, 15.4987f, 5.6083f, 15.4883f, 5.6231f)
                curveTo(15.4774f, 5.6385f, 15.4647f, 5.6525f, 15.4522f, 5.667f)
                curveTo(15.4389f, 5.6825f, 15.4259f, 5.6979f, 15.4111f, 5.7119f)
                curveTo(15.4065f, 5.7163f, 15.4033f, 5.7223f, 15.3984f, 5.7266f)
                curveTo(15.3877f, 5.7361f, 15.3745f, 5.7424f, 15.3633f, 5.751f)
                curveTo(15.3483f, 5.7626f, 15.3335f, 5.7741f, 15.3174f, 5.7842f)
                curveTo(15.3005f, 5.7948f, 15.2832f, 5.8038f, 15.2656f, 5.8125f)
                curveTo(15.248f, 5.8213f, 15.2305f, 5.8299f, 15.2119f, 5.8369f)
                curveTo(15.1948f, 5.8434f, 15.1776f, 5.8487f, 15.1602f, 5.8535f)
                curveTo(15.1381f, 5.8597f, 15.1158f, 5.8646f, 15.0928f, 5.8682f)
                curveTo(15.0772f, 5.8706f, 15.0616f, 5.8719f, 15.0459f, 5.8731f)
                curveTo(15.0307f, 5.8742f, 15.0155f, 5.8779f, 15.0f, 5.8779f)
                horizontalLineTo(11.5f)
                curveTo(11.1686f, 5.8779f, 10.9004f, 5.6097f, 10.9004f, 5.2783f)
                curveTo(10.9004f, 4.947f, 11.1686f, 4.6787f, 11.5f, 4.6787f)
                horizontalLineTo(13.6533f)
                curveTo(13.2496f, 4.2352f, 12.8079f, 3.7571f, 12.5254f, 3.4746f)
                curveTo(11.3666f, 2.3158f, 9.7675f, 1.5996f, 8.0f, 1.5996f)
                curveTo(4.4654f, 1.5996f, 1.5996f, 4.4654f, 1.5996f, 8.0f)
                curveTo(1.5996f, 11.5346f, 4.4654f, 14.4004f, 8.0f, 14.4004f)
                curveTo(9.7675f, 14.4004f, 11.3666f, 13.6842f, 12.5254f, 12.5254f)
                // A rounded cap ends the ring at its lower right, crossing from the inner edge to
                // the outer edge before the outer arc leads back to the start.
                curveTo(12.7597f, 12.2911f, 13.1397f, 12.2911f, 13.374f, 12.5254f)
                curveTo(13.6084f, 12.7597f, 13.6083f, 13.1397f, 13.374f, 13.374f)
                curveTo(11.9994f, 14.7487f, 10.0985f, 15.5996f, 8.0f, 15.5996f)
                curveTo(3.8027f, 15.5996f, 0.4004f, 12.1974f, 0.4004f, 8.0f)
                curveTo(0.4004f, 3.8027f, 3.8027f, 0.4004f, 8.0f, 0.4004f)
                close()
            }
        }.build()
        return _Refresh!!
    }

private var _Refresh: ImageVector? = null
