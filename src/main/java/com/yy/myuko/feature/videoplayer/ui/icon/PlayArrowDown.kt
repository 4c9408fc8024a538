/*
 * Builds the white down arrow of two stacked chevrons on the first read of the getter and reuses
 * it afterwards. The private nullable backing field is null only until that build, and every later
 * read returns the stored instance.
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
 * Down-arrow glyph: two stacked chevrons pointing down.
 */
@Suppress("ObjectPropertyName")
private var _PlayArrowDown: ImageVector? = null

val PlayArrowDown: ImageVector
    get() {
        if (_PlayArrowDown != null) return _PlayArrowDown!!

        _PlayArrowDown = ImageVector.Builder(
            name = "PlayArrowDown",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // The shape comes from fill alone: stroke is null, so the cap, join, miter and width
            // settings draw nothing.
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // Top chevron.
                moveTo(13.024f, 3.076f)
                // The arms are 1.2 units thick. The right arm's edges lie on x + y = 16.948 and x
                // + y = 15.252, which are 1.696 apart along each axis, and each end has a 0.6-unit
                // rounded cap.
                curveTo(13.258f, 3.31f, 13.258f, 3.689f, 13.024f, 3.924f)
                lineTo(9.023f, 7.924f)
                curveTo(8.789f, 8.158f, 8.410f, 8.158f, 8.176f, 7.924f)
                lineTo(4.176f, 3.924f)
                curveTo(3.942f, 3.690f, 3.942f, 3.310f, 4.176f, 3.076f)
                curveTo(4.410f, 2.842f, 4.789f, 2.842f, 5.023f, 3.076f)
                lineTo(8.600f, 6.652f)
                lineTo(12.176f, 3.076f)
                curveTo(12.410f, 2.842f, 12.789f, 2.842f, 13.024f, 3.076f)
                close()
                // Bottom chevron.
                moveTo(13.024f, 8.076f)
                curveTo(13.258f, 8.31f, 13.258f, 8.689f, 13.024f, 8.924f)
                // This chevron is the top one moved down exactly 5 units (3.076 → 8.076, notch
                // 6.652 → 11.652), so a change to one chevron must be repeated on the other.
                lineTo(9.023f, 12.924f)
                curveTo(8.789f, 13.158f, 8.410f, 13.158f, 8.176f, 12.924f)
                lineTo(4.176f, 8.924f)
                curveTo(3.942f, 8.690f, 3.942f, 8.310f, 4.176f, 8.076f)
                curveTo(4.410f, 7.842f, 4.789f, 7.842f, 5.023f, 8.076f)
                lineTo(8.600f, 11.652f)
                lineTo(12.176f, 8.076f)
                curveTo(12.410f, 7.842f, 12.789f, 7.842f, 13.024f, 8.076f)
                close()
            }
        }.build()

        return _PlayArrowDown!!
    }
