/*
 * Builds a 20 by 20 vector icon of three outlined bars sharing a baseline at y 18.875, with the
 * two side bars in secondaryColor and the tall middle bar in primaryColor. Each call runs the
 * Builder again and returns a new ImageVector with the two colors fixed into it. Paths paint in
 * the order they are added, so the middle bar, added last, covers the strips where it overlaps the
 * side bars.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.bangdan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.res.icon.AppIcons

fun AppIcons.BangdanBlock(
    primaryColor: Color,
    secondaryColor: Color,
): ImageVector = ImageVector.Builder(
    name = "BangdanBlock",
    defaultWidth = 20.0.dp,
    defaultHeight = 20.0.dp,
    viewportWidth = 20.0f,
    viewportHeight = 20.0f
).apply {
    // Left bar, x 0.5 to 7.833 and top at y 6.542. The outer rounded rectangle runs clockwise and
    // the inner one runs the other way. Under the default nonzero fill the inner part becomes a
    // hole, which leaves a frame 1.5 units wide (0.5 to 1.999).
    path(
        fill = SolidColor(secondaryColor),
        fillAlpha = 1.0f
    ) {
        moveTo(7.083f, 6.542f)
        curveTo(7.497f, 6.542f, 7.833f, 6.878f, 7.833f, 7.292f)
        verticalLineTo(18.125f)
        curveTo(7.833f, 18.539f, 7.497f, 18.875f, 7.083f, 18.875f)
        horizontalLineTo(1.250f)
        curveTo(0.835f, 18.875f, 0.500f, 18.539f, 0.500f, 18.125f)
        verticalLineTo(7.292f)
        curveTo(0.500f, 6.878f, 0.835f, 6.542f, 1.250f, 6.542f)
        horizontalLineTo(7.083f)
        close()
        moveTo(1.999f, 17.375f)
        horizontalLineTo(6.333f)
        verticalLineTo(8.041f)
        horizontalLineTo(1.999f)
        verticalLineTo(17.375f)
        close()
    }

    // Right bar, the shortest, with its top at y 10.153. Its frame is built the same way, so
    // reversing either subpath's direction would fill in the hole.
    path(
        fill = SolidColor(secondaryColor),
        fillAlpha = 1.0f
    ) {
        moveTo(18.751f, 10.153f)
        curveTo(19.165f, 10.153f, 19.501f, 10.489f, 19.501f, 10.903f)
        verticalLineTo(18.125f)
        curveTo(19.501f, 18.539f, 19.165f, 18.875f, 18.751f, 18.875f)
        horizontalLineTo(12.917f)
        curveTo(12.503f, 18.875f, 12.168f, 18.539f, 12.168f, 18.125f)
        verticalLineTo(10.903f)
        curveTo(12.168f, 10.489f, 12.503f, 10.153f, 12.917f, 10.153f)
        horizontalLineTo(18.751f)
        close()
        moveTo(13.667f, 17.375f)
        horizontalLineTo(18.000f)
        verticalLineTo(11.652f)
        horizontalLineTo(13.667f)
        verticalLineTo(17.375f)
        close()
    }

    // Middle bar, x 6.334 to 13.667. It overlaps the left bar (ending at 7.833) and the right bar
    // (starting at 12.168) by 1.5 units each, so its frame hides their inner edges.
    path(
        fill = SolidColor(primaryColor),
        fillAlpha = 1.0f
    ) {
        moveTo(12.917f, 1.125f)
        curveTo(13.331f, 1.126f, 13.667f, 1.461f, 13.667f, 1.875f)
        verticalLineTo(18.125f)
        curveTo(13.667f, 18.539f, 13.331f, 18.874f, 12.917f, 18.875f)
        horizontalLineTo(7.083f)
        curveTo(6.669f, 18.875f, 6.334f, 18.539f, 6.334f, 18.125f)
        verticalLineTo(1.875f)
        curveTo(6.334f, 1.461f, 6.669f, 1.125f, 7.083f, 1.125f)
        horizontalLineTo(12.917f)
        close()
        moveTo(7.833f, 17.375f)
        horizontalLineTo(12.167f)
        verticalLineTo(2.625f)
        horizontalLineTo(7.833f)
        verticalLineTo(17.375f)
        close()
    }
}.build()
