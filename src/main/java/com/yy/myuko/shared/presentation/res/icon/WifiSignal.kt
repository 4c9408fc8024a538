/*
 * Defines a 14 by 14 dp signal icon as an AppIcons extension property, backed by a lazily built
 * file-private ImageVector. The builder runs on the first read of WifiSignal, and later reads
 * return the same instance. With LazyThreadSafetyMode.NONE, that initialization takes no lock.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.WifiSignal: ImageVector
    get() = wifiSignalIcon

private val wifiSignalIcon: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "WifiSignal",
        defaultWidth = 14.dp,
        defaultHeight = 14.dp,
        viewportWidth = 14f,
        viewportHeight = 14f,
    ).apply {
        // Path arguments that are left out, including stroke, take the builder's defaults, so all
        // three shapes are filled opaque and not stroked.
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            pathFillType = DefaultFillType,
        ) {
            // Outermost arc band, spanning nearly the full 14-unit width; one control point sits
            // slightly left of x 0.
            moveTo(13.8887f, 4.788f)
            curveTo(10.0131f, 1.20334f, 3.98541f, 1.20466f, 0.111344f, 4.788f)
            curveTo(-0.0343438f, 4.92275f, -0.0371876f, 5.15091f, 0.103687f, 5.29069f)
            lineTo(0.852687f, 6.03378f)
            curveTo(0.987f, 6.16722f, 1.20313f, 6.17006f, 1.34269f, 6.04209f)
            curveTo(4.53469f, 3.11784f, 9.46488f, 3.11719f, 12.6575f, 6.04209f)
            curveTo(12.7971f, 6.17006f, 13.0132f, 6.167f, 13.1475f, 6.03378f)
            lineTo(13.8965f, 5.29069f)
            curveTo(14.0372f, 5.15091f, 14.0343f, 4.92275f, 13.8887f, 4.788f)
            close()
            // Dot centred at (7, 10.5) with a radius of 1.4.
            moveTo(7f, 9.1f)
            curveTo(6.22672f, 9.1f, 5.6f, 9.72672f, 5.6f, 10.5f)
            curveTo(5.6f, 11.2733f, 6.22672f, 11.9f, 7f, 11.9f)
            curveTo(7.77328f, 11.9f, 8.4f, 11.2733f, 8.4f, 10.5f)
            curveTo(8.4f, 9.72672f, 7.77328f, 9.1f, 7f, 9.1f)
            close()
            // Middle arc, narrower and lower than the outer one, spanning x from about 2.4 to
            // 11.6.
            moveTo(11.4334f, 7.27147f)
            curveTo(8.91209f, 5.04175f, 5.08506f, 5.04416f, 2.56659f, 7.27147f)
            curveTo(2.41566f, 7.40491f, 2.41084f, 7.63656f, 2.55412f, 7.77788f)
            lineTo(3.3075f, 8.52141f)
            curveTo(3.43875f, 8.65091f, 3.65006f, 8.65966f, 3.78984f, 8.53891f)
            curveTo(5.62625f, 6.95144f, 8.37791f, 6.95494f, 10.2099f, 8.53891f)
            curveTo(10.3497f, 8.65966f, 10.561f, 8.65112f, 10.6923f, 8.52141f)
            lineTo(11.4457f, 7.77788f)
            curveTo(11.5892f, 7.63656f, 11.5841f, 7.40469f, 11.4334f, 7.27147f)
            close()
        }
    }.build()
}
