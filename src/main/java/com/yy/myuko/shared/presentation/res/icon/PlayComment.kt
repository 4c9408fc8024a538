/*
 * Builds a 32 by 32 white speech-bubble icon with three dots, exposed as an extension on AppIcons.
 * The getter returns the vector cached in the private field if one exists. Otherwise it builds a
 * single path, stores the result in that field and returns it, so later reads reuse the same
 * ImageVector instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.PlayComment: ImageVector
    get() {
        if (_PlayComment != null) return _PlayComment!!

        // The vector is stored before the return below, so the non-null assertion there always
        // finds a value.
        _PlayComment = ImageVector.Builder(
            name = "PlayComment",
            defaultWidth = 32.dp,
            defaultHeight = 32.dp,
            viewportWidth = 32f,
            viewportHeight = 32f,
        ).apply {
            // One path holds the bubble and the dots. With path's default non-zero fill rule, the
            // winding direction of each subpath decides whether it is filled or cut out.
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 1f,
            ) {
                // The outline runs clockwise on screen from the top center (16, 1) to the right
                // edge at x = 31. It goes down into a tail whose tip sits near (16, 30.4), climbs
                // back to y = 27.283 and returns around the left edge at x = 1.
                moveTo(16f, 1f)
                curveTo(24.284f, 1f, 31f, 6.884f, 31f, 14.143f)
                curveTo(31f, 17.836f, 29.259f, 21.171f, 26.459f, 23.559f)
                horizontalLineTo(26.467f)
                lineTo(26.365f, 23.635f)
                curveTo(26.055f, 23.895f, 25.732f, 24.144f, 25.396f, 24.381f)
                lineTo(16.967f, 30.875f)
                curveTo(16.572f, 31.179f, 16f, 30.896f, 16f, 30.398f)
                verticalLineTo(27.283f)
                curveTo(7.716f, 27.283f, 1f, 21.4f, 1f, 14.143f)
                curveTo(1f, 6.884f, 7.716f, 1f, 16f, 1f)
                close()
                // Each dot is traced counterclockwise, opposite to the outline, so the windings
                // cancel and the dot becomes a hole about 3.75 wide centered at (8.5, 14.158). The
                // next two dots repeat this 7.5 apart, at x = 16 and x = 23.5.
                moveTo(8.5f, 12.279f)
                curveTo(7.465f, 12.279f, 6.626f, 13.12f, 6.625f, 14.158f)
                curveTo(6.625f, 15.196f, 7.464f, 16.039f, 8.5f, 16.039f)
                curveTo(9.536f, 16.039f, 10.375f, 15.196f, 10.375f, 14.158f)
                curveTo(10.375f, 13.12f, 9.535f, 12.279f, 8.5f, 12.279f)
                close()
                moveTo(16f, 12.279f)
                curveTo(14.965f, 12.279f, 14.125f, 13.12f, 14.125f, 14.158f)
                curveTo(14.125f, 15.196f, 14.965f, 16.039f, 16f, 16.039f)
                curveTo(17.035f, 16.039f, 17.875f, 15.196f, 17.875f, 14.158f)
                curveTo(17.875f, 13.12f, 17.035f, 12.279f, 16f, 12.279f)
                close()
                moveTo(23.5f, 12.279f)
                curveTo(22.465f, 12.279f, 21.625f, 13.12f, 21.625f, 14.158f)
                curveTo(21.625f, 15.196f, 22.465f, 16.039f, 23.5f, 16.039f)
                curveTo(24.535f, 16.039f, 25.375f, 15.196f, 25.375f, 14.158f)
                curveTo(25.375f, 13.12f, 24.535f, 12.279f, 23.5f, 12.279f)
                close()
            }
        }.build()

        return _PlayComment!!
    }

/**
 * Starts null, so the first read builds the vector, and only the getter above assigns it.
 */
@Suppress("ObjectPropertyName")
private var _PlayComment: ImageVector? = null
