/*
 * Builds a 16-by-16 near-black pause icon of two rounded vertical bars, exposed as the `Pause1`
 * extension property on `AppIcons`. It caches by hand: a file-private nullable field starts empty,
 * the getter fills it on the first read and returns the stored instance after that.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The first read builds and stores the vector, and later reads return it directly. Nothing
 * synchronizes this, so two threads reading at the same moment could each build one, and the last
 * write would be kept.
 */
val AppIcons.Pause1: ImageVector
    get() {
        if (_Pause1 != null) {
            return _Pause1!!
        }
        _Pause1 = ImageVector.Builder(
            name = "Pause1",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // One filled path with two clockwise subpaths, one for each bar. The bars don't
            // overlap, so the fill rule makes no difference.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                // Left bar: x 2.0005 to 5.4458 (about 3.45 wide) and y 1 to 15. Its ends are
                // rounded with a vertical radius of 1.75 (2.75 − 1).
                moveTo(3.7232f, 1.0f)
                curveTo(4.6746f, 1.0f, 5.4458f, 1.7835f, 5.4458f, 2.75f)
                verticalLineTo(13.25f)
                curveTo(5.4456f, 14.2163f, 4.6745f, 15.0f, 3.7232f, 15.0f)
                curveTo(2.772f, 14.9998f, 2.0007f, 14.2162f, 2.0005f, 13.25f)
                verticalLineTo(2.75f)
                curveTo(2.0005f, 1.7837f, 2.7718f, 1.0002f, 3.7232f, 1.0f)
                close()
                // The right bar mirrors the left around x 8 (16 − 5.4458 = 10.5542), which leaves
                // a gap of about 5.1 units between them.
                moveTo(12.2769f, 1.0f)
                curveTo(13.2284f, 1.0f, 13.9995f, 1.7835f, 13.9995f, 2.75f)
                verticalLineTo(13.25f)
                curveTo(13.9993f, 14.2163f, 13.2282f, 15.0f, 12.2769f, 15.0f)
                curveTo(11.3257f, 14.9998f, 10.5544f, 14.2162f, 10.5542f, 13.25f)
                verticalLineTo(2.75f)
                curveTo(10.5542f, 1.7837f, 11.3255f, 1.0002f, 12.2769f, 1.0f)
                close()
            }
        }.build()
        return _Pause1!!
    }

/**
 * Cache for `Pause1`: null until the getter's first call, and visible only inside this file.
 */
private var _Pause1: ImageVector? = null
