/*
 * Supplies the Dark icon as a 16 by 16 vector made of one path in a fixed opaque colour. It is
 * built on the first read of the property and kept in a file-private variable, so later reads
 * return that same ImageVector.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the getter first runs; after that it holds the built instance, and nothing in this
 * file resets it.
 */
private var cachedDark: ImageVector? = null

val AppIcons.Dark: ImageVector
    get() {
        if (cachedDark != null) {
            return cachedDark!!
        }
        // The vector is built and stored in one step. The final return reads the stored value, so
        // the first caller gets the same object as every later one.
        cachedDark = ImageVector.Builder(
            name = "Dark",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                pathFillType = PathFillType.NonZero
            ) {
                // Inner contour: a circular arc of radius 14.4004 − 8 ≈ 6.4 around (8, 8) closed
                // by a concave arc, traced counter-clockwise on screen.
                moveTo(5.4912f, 5.4541f)
                curveTo(5.4914f, 3.9356f, 6.1611f, 2.5747f, 7.2207f, 1.6485f)
                curveTo(4.0537f, 2.033f, 1.5996f, 4.7292f, 1.5996f, 8.0f)
                curveTo(1.5996f, 11.5346f, 4.4654f, 14.4004f, 8.0f, 14.4004f)
                curveTo(11.2711f, 14.4004f, 13.9664f, 11.9457f, 14.3506f, 8.7783f)
                curveTo(13.4244f, 9.838f, 12.0644f, 10.5087f, 10.5459f, 10.5088f)
                curveTo(7.7544f, 10.5088f, 5.4912f, 8.2457f, 5.4912f, 5.4541f)
                close()
                // The outer contour runs clockwise at radius 15.5996 − 8 ≈ 7.6 and sits 1.2
                // outside the inner one along every edge (6.6914 − 5.4912 = 1.2). Because the two
                // contours wind in opposite directions, NonZero fills only the 1.2-wide band
                // between them.
                moveTo(6.6914f, 5.4541f)
                curveTo(6.6914f, 7.5829f, 8.4171f, 9.3086f, 10.5459f, 9.3086f)
                curveTo(12.3366f, 9.3084f, 13.8434f, 8.087f, 14.2754f, 6.4307f)
                lineTo(14.3096f, 6.333f)
                curveTo(14.4078f, 6.1167f, 14.6281f, 5.9751f, 14.8721f, 5.9815f)
                curveTo(15.1508f, 5.9888f, 15.3881f, 6.1879f, 15.4443f, 6.461f)
                curveTo(15.5467f, 6.9584f, 15.5996f, 7.4733f, 15.5996f, 8.0f)
                curveTo(15.5996f, 12.1974f, 12.1974f, 15.5996f, 8.0f, 15.5996f)
                curveTo(3.8026f, 15.5996f, 0.4004f, 12.1974f, 0.4004f, 8.0f)
                curveTo(0.4004f, 3.8026f, 3.8026f, 0.4004f, 8.0f, 0.4004f)
                curveTo(8.5267f, 0.4004f, 9.0416f, 0.4533f, 9.5391f, 0.5557f)
                curveTo(9.8122f, 0.6119f, 10.0112f, 0.8492f, 10.0186f, 1.1279f)
                curveTo(10.0258f, 1.4067f, 9.8392f, 1.6543f, 9.5694f, 1.7246f)
                curveTo(7.913f, 2.1567f, 6.6916f, 3.6634f, 6.6914f, 5.4541f)
                close()
            }
        }.build()
        // On every read after the first, the early return above handles the call, so this line
        // runs only on the call that built the vector.
        return cachedDark!!
    }
