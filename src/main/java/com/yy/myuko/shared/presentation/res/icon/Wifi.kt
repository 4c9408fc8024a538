/*
 * Builds a 16 by 16 dp vector icon once and exposes it as an extension property on AppIcons,
 * keeping the result in a file-private nullable variable. The first read of Wifi runs the builder
 * and stores the ImageVector, and later reads return that stored instance. The single filled path
 * draws an outlined rounded screen on a stand, with a dot and two arcs inside it.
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
 * Returns the stored instance when there is one; otherwise it builds the icon, stores it and
 * returns it.
 */
val AppIcons.Wifi: ImageVector
    get() {
        if (_Wifi != null) {
            return _Wifi!!
        }
        // Viewport and default size are both 16, so at default size one path unit maps to one dp.
        _Wifi = ImageVector.Builder(
            name = "Wifi",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // Only the fill is drawn. Stroke is null, so the stroke width, cap, join and miter
            // values have no visible effect, and the top byte 0xFF makes the colour fully opaque.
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
                // Outer contour, traced clockwise from the top-right corner: a rounded rectangle
                // from x 0.4004 to 15.5996, then a neck from x 7.4004 to 8.6006 leading down to a
                // base bar with rounded ends that spans x 3.5117 to 12.4893.
                moveTo(13.5f, 0.4961f)
                curveTo(14.6598f, 0.4962f, 15.5996f, 1.4359f, 15.5996f, 2.5957f)
                verticalLineTo(10.335f)
                curveTo(15.5996f, 11.4947f, 14.6598f, 12.4355f, 13.5f, 12.4356f)
                horizontalLineTo(8.6006f)
                verticalLineTo(14.3037f)
                horizontalLineTo(11.8887f)
                curveTo(12.2199f, 14.3037f, 12.4891f, 14.5721f, 12.4893f, 14.9033f)
                curveTo(12.4893f, 15.2347f, 12.2201f, 15.5039f, 11.8887f, 15.5039f)
                horizontalLineTo(4.1113f)
                curveTo(3.78f, 15.5039f, 3.5117f, 15.2347f, 3.5117f, 14.9033f)
                curveTo(3.5119f, 14.5721f, 3.7801f, 14.3037f, 4.1113f, 14.3037f)
                horizontalLineTo(7.4004f)
                verticalLineTo(12.4356f)
                horizontalLineTo(2.5f)
                curveTo(1.3402f, 12.4356f, 0.4004f, 11.4948f, 0.4004f, 10.335f)
                verticalLineTo(2.5957f)
                curveTo(0.4004f, 1.4359f, 1.3402f, 0.4961f, 2.5f, 0.4961f)
                horizontalLineTo(13.5f)
                close()
                // Inner rounded rectangle, traced the opposite way. Under the default non-zero
                // fill rule the opposite winding cuts it out of the outer contour, which leaves a
                // border about 1.2 units wide (0.4004 to 1.5996).
                moveTo(2.5f, 1.6953f)
                curveTo(2.003f, 1.6953f, 1.5996f, 2.0987f, 1.5996f, 2.5957f)
                verticalLineTo(10.335f)
                curveTo(1.5996f, 10.832f, 2.003f, 11.2354f, 2.5f, 11.2354f)
                horizontalLineTo(13.5f)
                curveTo(13.997f, 11.2353f, 14.3994f, 10.832f, 14.3994f, 10.335f)
                verticalLineTo(2.5957f)
                curveTo(14.3994f, 2.0987f, 13.997f, 1.6954f, 13.5f, 1.6953f)
                horizontalLineTo(2.5f)
                close()
                // Dot centred at (8, 9.0752) with a radius of about 0.69, built from four curves.
                moveTo(8.0f, 8.3838f)
                curveTo(8.3818f, 8.3838f, 8.6914f, 8.6934f, 8.6914f, 9.0752f)
                curveTo(8.6914f, 9.457f, 8.3818f, 9.7666f, 8.0f, 9.7666f)
                curveTo(7.6182f, 9.7666f, 7.3086f, 9.457f, 7.3086f, 9.0752f)
                curveTo(7.3086f, 8.6934f, 7.6182f, 8.3838f, 8.0f, 8.3838f)
                close()
                // Smaller arc, drawn as a closed band whose ends curve back on themselves to form
                // round caps.
                moveTo(5.4795f, 7.208f)
                curveTo(6.8632f, 5.6707f, 9.1357f, 5.6709f, 10.5195f, 7.208f)
                curveTo(10.7411f, 7.4542f, 10.7217f, 7.834f, 10.4756f, 8.0557f)
                curveTo(10.2293f, 8.2774f, 9.8496f, 8.257f, 9.6279f, 8.0107f)
                curveTo(8.7209f, 7.0032f, 7.2792f, 7.0033f, 6.3721f, 8.0107f)
                curveTo(6.1504f, 8.257f, 5.7707f, 8.2774f, 5.5244f, 8.0557f)
                curveTo(5.2782f, 7.834f, 5.2579f, 7.4543f, 5.4795f, 7.208f)
                close()
                // Larger arc above it, built the same way and spanning x from about 3.7 to 12.3.
                moveTo(3.9238f, 5.332f)
                curveTo(6.1668f, 2.8399f, 9.8323f, 2.8399f, 12.0752f, 5.332f)
                curveTo(12.2967f, 5.5784f, 12.2765f, 5.9571f, 12.0303f, 6.1787f)
                curveTo(11.7841f, 6.4002f, 11.4053f, 6.3807f, 11.1836f, 6.1348f)
                curveTo(9.4174f, 4.1723f, 6.5827f, 4.1723f, 4.8164f, 6.1348f)
                curveTo(4.5947f, 6.381f, 4.215f, 6.4004f, 3.9688f, 6.1787f)
                curveTo(3.7227f, 5.9571f, 3.7026f, 5.5783f, 3.9238f, 5.332f)
                close()
            }
        }.build()

        return _Wifi!!
    }

/**
 * Holds the built icon and stays null until the first read of AppIcons.Wifi.
 */
private var _Wifi: ImageVector? = null
