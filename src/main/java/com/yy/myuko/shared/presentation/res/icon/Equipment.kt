/*
 * Exposes a 16 by 16 glyph as an extension property. Its getter builds the ImageVector on the
 * first read, stores it in a file-private variable and returns that stored value on every later
 * read. The fill is a fixed, fully opaque colour, so nothing the caller does changes the result.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal val AppIcons.Equipment: ImageVector
    get() {
        if (_Equipment != null) {
            return _Equipment!!
        }
        _Equipment = ImageVector.Builder(name = "Equipment", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A))) {
                // This bottom bar runs from x 2.1504 to 13.8496 and is 1.1992 units tall, with
                // semicircular ends.
                moveTo(13.25f, 14.4004f)
                curveTo(13.5814f, 14.4004f, 13.8496f, 14.6686f, 13.8496f, 15.0f)
                curveTo(13.8496f, 15.3314f, 13.5814f, 15.5996f, 13.25f, 15.5996f)
                horizontalLineTo(2.75f)
                curveTo(2.4186f, 15.5996f, 2.1504f, 15.3314f, 2.1504f, 15.0f)
                curveTo(2.1504f, 14.6686f, 2.4186f, 14.4004f, 2.75f, 14.4004f)
                horizontalLineTo(13.25f)
                close()
                // The outer rounded rectangle is traced clockwise, starting at the top-right
                // corner and going down the right side.
                moveTo(14.0f, 0.4004f)
                curveTo(14.8837f, 0.4004f, 15.5996f, 1.1164f, 15.5996f, 2.0f)
                verticalLineTo(11.0f)
                curveTo(15.5996f, 11.8837f, 14.8837f, 12.5996f, 14.0f, 12.5996f)
                horizontalLineTo(2.0f)
                curveTo(1.1164f, 12.5996f, 0.4004f, 11.8837f, 0.4004f, 11.0f)
                verticalLineTo(2.0f)
                curveTo(0.4004f, 1.1164f, 1.1164f, 0.4004f, 2.0f, 0.4004f)
                horizontalLineTo(14.0f)
                close()
                // The inner rectangle goes down the left side first, so it winds the opposite way.
                // Under the default non-zero fill rule this cuts it out as a hole, leaving a frame
                // 1.5996 - 0.4004 = 1.1992 units wide.
                moveTo(2.0f, 1.5996f)
                curveTo(1.7791f, 1.5996f, 1.5996f, 1.7791f, 1.5996f, 2.0f)
                verticalLineTo(11.0f)
                curveTo(1.5996f, 11.2209f, 1.7791f, 11.4004f, 2.0f, 11.4004f)
                horizontalLineTo(14.0f)
                curveTo(14.2209f, 11.4004f, 14.4004f, 11.2209f, 14.4004f, 11.0f)
                verticalLineTo(2.0f)
                curveTo(14.4004f, 1.7791f, 14.2209f, 1.5996f, 14.0f, 1.5996f)
                horizontalLineTo(2.0f)
                close()
            }
        }.build()
        return _Equipment!!
    }

/**
 * Stays null until the getter first runs.
 */
private var _Equipment: ImageVector? = null
