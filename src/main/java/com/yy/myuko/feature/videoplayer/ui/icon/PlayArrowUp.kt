/*
 * Builds the white up arrow of two stacked chevrons on the first read of the getter, keeps it in
 * the private backing field and returns that instance on later reads. Its geometry is the down
 * arrow flipped vertically: each y here is 16 minus the matching y there, and the x values are
 * unchanged.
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

/**
 * Up-arrow glyph: two stacked chevrons pointing up.
 */
@Suppress("ObjectPropertyName")
private var _PlayArrowUp: ImageVector? = null

val PlayArrowUp: ImageVector
    get() {
        if (_PlayArrowUp != null) return _PlayArrowUp!!

        _PlayArrowUp = ImageVector.Builder(
            name = "PlayArrowUp",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // Bottom chevron.
                moveTo(13.024f, 12.924f)
                // These points are the down arrow's top chevron flipped (3.31 → 12.690, 3.924 →
                // 12.076), and this curve rounds the right end with a 0.6-unit cap.
                curveTo(13.258f, 12.690f, 13.258f, 12.311f, 13.024f, 12.076f)
                lineTo(9.023f, 8.076f)
                curveTo(8.789f, 7.842f, 8.410f, 7.842f, 8.176f, 8.076f)
                lineTo(4.176f, 12.076f)
                curveTo(3.942f, 12.311f, 3.942f, 12.690f, 4.176f, 12.924f)
                curveTo(4.410f, 13.158f, 4.789f, 13.158f, 5.023f, 12.924f)
                // The notch is at 9.348 = 16 − 6.652. With the rounded tip near y 7.9 above it,
                // the arms stay 1.2 units thick, as in the down arrow.
                lineTo(8.600f, 9.348f)
                lineTo(12.176f, 12.924f)
                curveTo(12.410f, 13.158f, 12.789f, 13.158f, 13.024f, 12.924f)
                close()
                // Top chevron.
                moveTo(13.024f, 7.924f)
                curveTo(13.258f, 7.690f, 13.258f, 7.311f, 13.024f, 7.076f)
                lineTo(9.023f, 3.076f)
                curveTo(8.789f, 2.842f, 8.410f, 2.842f, 8.176f, 3.076f)
                lineTo(4.176f, 7.076f)
                curveTo(3.942f, 7.310f, 3.942f, 7.690f, 4.176f, 7.924f)
                curveTo(4.410f, 8.158f, 4.789f, 8.158f, 5.023f, 7.924f)
                lineTo(8.600f, 4.348f)
                lineTo(12.176f, 7.924f)
                curveTo(12.410f, 8.158f, 12.789f, 8.158f, 13.024f, 7.924f)
                close()
            }
        }.build()

        return _PlayArrowUp!!
    }
