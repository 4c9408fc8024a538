/*
 * Creates a 16 by 16 dp ImageVector for AppIcons.Rating on first read and caches it in a private
 * file-level variable: a round disc with a star cut out of it, below two strap shapes. Four closed
 * subpaths of one solid, stroke-free path draw it. Later reads return the stored instance without
 * rebuilding.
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

public val AppIcons.Rating: ImageVector
    get() {
        // The variable is null only before the first read; after that, the builder below is
        // skipped.
        if (_rating != null) {
            return _rating!!
        }
        _rating = ImageVector.Builder(
            name = "Rating",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            // The default non-zero rule is what makes the star a hole: it winds opposite to the
            // disc, so their windings cancel inside it.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // The disc is centred on 8, 9.7834 and is traced from its top point through the
                // left, bottom and right. It is about 12.3 units wide, 1.8508 to 14.1491, and
                // 12.43 units tall, 3.5669 to 16.
                moveTo(8f, 3.5669f)
                curveTo(4.5725f, 3.5669f, 1.8508f, 6.3185f, 1.8508f, 9.7834f)
                curveTo(1.8508f, 13.2484f, 4.5725f, 16f, 8f, 16f)
                curveTo(11.4274f, 16f, 14.1491f, 13.2484f, 14.1491f, 9.7834f)
                curveTo(14.1491f, 6.3185f, 11.4274f, 3.5669f, 8f, 3.5669f)
                verticalLineTo(3.5669f)
                close()
                // The star outline starts at its right arm and goes down, left and back up, the
                // reverse of the disc's direction. Its lower points reach about y 12.64 and its
                // tip about y 6.1.
                moveTo(11.125f, 9.172f)
                lineTo(9.9152f, 10.3949f)
                lineTo(10.2178f, 12.1274f)
                curveTo(10.3186f, 12.7389f, 10.0161f, 12.9427f, 9.5122f, 12.6369f)
                lineTo(8f, 11.8216f)
                lineTo(6.4879f, 12.6369f)
                curveTo(5.9838f, 12.9427f, 5.6815f, 12.6369f, 5.7823f, 12.1274f)
                lineTo(6.0846f, 10.3949f)
                lineTo(4.8751f, 9.172f)
                curveTo(4.4717f, 8.7644f, 4.5725f, 8.3566f, 5.1774f, 8.2548f)
                lineTo(6.7903f, 8.051f)
                lineTo(7.4959f, 6.5224f)
                curveTo(7.6976f, 6.0127f, 8.1009f, 6.0127f, 8.4032f, 6.5224f)
                lineTo(9.1088f, 8.051f)
                lineTo(10.8226f, 8.2548f)
                curveTo(11.4274f, 8.4586f, 11.6291f, 8.7644f, 11.125f, 9.172f)
                close()
                // The right strap runs from its top-right corner near 14.25, 0.5 down to a lower
                // end at 12.4355, 4.2803, which is above the disc's edge.
                moveTo(14.1491f, 0.7134f)
                curveTo(14.25f, 0.6115f, 14.25f, 0.5096f, 14.25f, 0.5096f)
                curveTo(14.25f, 0.3058f, 14.0483f, 0.102f, 13.8468f, 0.102f)
                horizontalLineTo(10.0161f)
                curveTo(9.8145f, 0.102f, 9.6129f, 0.2039f, 9.6129f, 0.4077f)
                lineTo(8.4032f, 2.6497f)
                curveTo(8.4032f, 2.6497f, 10.9235f, 2.7516f, 12.4355f, 4.2803f)
                lineTo(14.1491f, 0.7134f)
                close()
                // The left strap roughly mirrors the right one. The straps' inner corners at x
                // 7.5968 and 8.4032 leave a gap centred on x 8.
                moveTo(7.5968f, 2.6497f)
                lineTo(6.3871f, 0.3058f)
                curveTo(6.3871f, 0.102f, 6.1855f, 0f, 5.9838f, 0f)
                horizontalLineTo(2.254f)
                curveTo(1.9516f, 0f, 1.75f, 0.2039f, 1.75f, 0.4076f)
                curveTo(1.75f, 0.5095f, 1.75f, 0.6115f, 1.8508f, 0.6115f)
                lineTo(3.5646f, 4.1784f)
                curveTo(5.0766f, 2.8535f, 7.5968f, 2.6497f, 7.5968f, 2.6497f)
                horizontalLineTo(7.5968f)
                close()
            }
        }.build()
        return _rating!!
    }

private var _rating: ImageVector? = null
