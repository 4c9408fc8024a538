/*
 * Builds a white 16 dp padlock icon with an open shackle as a Compose ImageVector and caches it in
 * a private nullable property. The getter builds the vector only when the cache is empty, from
 * three filled paths: the body as a rounded-rectangle ring, the shackle, and a slot inside the
 * body. Later reads return the stored instance.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val PlaySwipeUnlock: ImageVector
    get() {
        // The backing property is a mutable top-level var, so Kotlin cannot smart-cast it after
        // the null check, and the non-null assertion is needed.
        if (_PlaySwipeUnlock != null) return _PlaySwipeUnlock!!
        // The viewport matches the default size: 16 units to 16 dp, so one path unit draws as one
        // dp.
        _PlaySwipeUnlock = ImageVector.Builder(
            name = "PlaySwipeUnlock",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // Inner edge of the body ring, from x 2.1 to 13.9 and y 7.725 to 14.4, with
                // corners of radius 0.4 (13.9 minus 13.5).
                moveTo(13.9f, 8.125f)
                curveTo(13.9f, 7.904f, 13.721f, 7.725f, 13.5f, 7.725f)
                horizontalLineTo(2.5f)
                curveTo(2.279f, 7.725f, 2.1f, 7.904f, 2.1f, 8.125f)
                verticalLineTo(14.0f)
                curveTo(2.1f, 14.221f, 2.279f, 14.4f, 2.5f, 14.4f)
                horizontalLineTo(13.5f)
                curveTo(13.721f, 14.4f, 13.9f, 14.221f, 13.9f, 14.0f)
                verticalLineTo(8.125f)
                close()
                // Outer edge of the ring, with corners of radius 1.6, traced in the opposite
                // turning direction to the inner edge. Under the default non-zero fill type the
                // two windings cancel, so only the band between the edges is filled, 1.2 units
                // wide (2.1 minus 0.9), and the body stays hollow.
                moveTo(15.1f, 14.0f)
                curveTo(15.1f, 14.884f, 14.384f, 15.6f, 13.5f, 15.6f)
                horizontalLineTo(2.5f)
                curveTo(1.616f, 15.6f, 0.9f, 14.884f, 0.9f, 14.0f)
                verticalLineTo(8.125f)
                curveTo(0.9f, 7.241f, 1.616f, 6.525f, 2.5f, 6.525f)
                horizontalLineTo(13.5f)
                curveTo(14.384f, 6.525f, 15.1f, 7.241f, 15.1f, 8.125f)
                verticalLineTo(14.0f)
                close()
            }
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // The shackle, a 1.2-wide arch over x 3.934 to 12.066 topped at y 0.4. Its left
                // leg's rounded end reaches y 7.725, inside the body's top band of 6.525 to 7.725,
                // so the two join. The right leg stops at 4.402, leaving a gap above the body.
                moveTo(10.866f, 4.402f)
                curveTo(10.866f, 2.865f, 9.594f, 1.6f, 8.0f, 1.6f)
                curveTo(6.407f, 1.6f, 5.133f, 2.865f, 5.133f, 4.402f)
                verticalLineTo(7.125f)
                curveTo(5.133f, 7.456f, 4.865f, 7.725f, 4.533f, 7.725f)
                curveTo(4.202f, 7.725f, 3.934f, 7.456f, 3.934f, 7.125f)
                verticalLineTo(4.402f)
                curveTo(3.934f, 2.181f, 5.765f, 0.4f, 8.0f, 0.4f)
                curveTo(10.235f, 0.4f, 12.066f, 2.181f, 12.066f, 4.402f)
                curveTo(12.066f, 4.734f, 11.798f, 5.003f, 11.467f, 5.003f)
                curveTo(11.135f, 5.003f, 10.866f, 4.734f, 10.866f, 4.402f)
                close()
            }
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // A capsule 1.2 wide between y 9.588 and 12.537, centred on x 8, lying inside the
                // body ring.
                moveTo(7.4f, 11.938f)
                verticalLineTo(10.188f)
                curveTo(7.4f, 9.856f, 7.669f, 9.588f, 8.0f, 9.588f)
                curveTo(8.332f, 9.588f, 8.6f, 9.856f, 8.6f, 10.188f)
                verticalLineTo(11.938f)
                curveTo(8.6f, 12.269f, 8.332f, 12.537f, 8.0f, 12.537f)
                curveTo(7.669f, 12.537f, 7.4f, 12.269f, 7.4f, 11.938f)
                close()
            }
        }.build()

        return _PlaySwipeUnlock!!
    }

/**
 * Keeps the underscore name by silencing the naming lint. Being private, it is read and written
 * only by the getter above.
 */
@Suppress("ObjectPropertyName")
private var _PlaySwipeUnlock: ImageVector? = null
