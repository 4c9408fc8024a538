/*
 * Provides a 16 by 16 dp padlock glyph filled white, built once on first read and cached in the
 * private field at the end. Its single path relies on the non-zero fill rule. The outer shape runs
 * clockwise, the body and shackle holes run counterclockwise so they are cut out, and the keyhole
 * runs clockwise again so it is filled inside the hole.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val PlaySwipeLock: ImageVector
    get() {
        // Returns the stored vector; the non-null assertion is needed because a mutable top-level
        // var cannot be smart-cast.
        if (_PlaySwipeLock != null) {
            return _PlaySwipeLock!!
        }
        _PlaySwipeLock = Builder(
            name = "PlaySwipeLock", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color.White), stroke = null, strokeLineWidth =
                    1.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType
            ) {
                // The outer outline is a shackle arc from x 3.934 to 12.066, then a body from x
                // 0.9 to 15.1 and y 6.525 to 15.6 with corner radius 1.6.
                moveTo(8.0f, 0.4f)
                curveTo(10.235f, 0.4f, 12.066f, 2.181f, 12.066f, 4.402f)
                verticalLineTo(6.525f)
                horizontalLineTo(13.5f)
                curveTo(14.384f, 6.525f, 15.1f, 7.241f, 15.1f, 8.125f)
                verticalLineTo(14.0f)
                curveTo(15.1f, 14.884f, 14.384f, 15.6f, 13.5f, 15.6f)
                horizontalLineTo(2.5f)
                curveTo(1.616f, 15.6f, 0.9f, 14.884f, 0.9f, 14.0f)
                verticalLineTo(8.125f)
                curveTo(0.9f, 7.241f, 1.616f, 6.525f, 2.5f, 6.525f)
                horizontalLineTo(3.934f)
                verticalLineTo(4.402f)
                curveTo(3.934f, 2.181f, 5.765f, 0.4f, 8.0f, 0.4f)
                close()
                // The body hole lies 1.2 inside the outer body on every side, with corner radius
                // 0.4, for example x 0.9 to 2.1 on the left.
                moveTo(2.5f, 7.725f)
                curveTo(2.279f, 7.725f, 2.1f, 7.904f, 2.1f, 8.125f)
                verticalLineTo(14.0f)
                curveTo(2.1f, 14.221f, 2.279f, 14.4f, 2.5f, 14.4f)
                horizontalLineTo(13.5f)
                curveTo(13.721f, 14.4f, 13.9f, 14.221f, 13.9f, 14.0f)
                verticalLineTo(8.125f)
                curveTo(13.9f, 7.904f, 13.721f, 7.725f, 13.5f, 7.725f)
                horizontalLineTo(2.5f)
                close()
                // The keyhole bar is 1.2 wide, runs from y 9.588 to 12.537 with round ends, and
                // lies inside the body hole.
                moveTo(8.0f, 9.588f)
                curveTo(8.331f, 9.588f, 8.6f, 9.856f, 8.6f, 10.188f)
                verticalLineTo(11.938f)
                curveTo(8.6f, 12.269f, 8.331f, 12.537f, 8.0f, 12.537f)
                curveTo(7.669f, 12.537f, 7.399f, 12.269f, 7.399f, 11.938f)
                verticalLineTo(10.188f)
                curveTo(7.399f, 9.856f, 7.669f, 9.588f, 8.0f, 9.588f)
                close()
                // The shackle hole leaves a shackle 1.2 wide (12.066 minus 10.866), and its bottom
                // at y 6.525 meets the body's top edge.
                moveTo(8.0f, 1.6f)
                curveTo(6.406f, 1.6f, 5.133f, 2.865f, 5.133f, 4.402f)
                verticalLineTo(6.525f)
                horizontalLineTo(10.866f)
                verticalLineTo(4.402f)
                curveTo(10.866f, 2.865f, 9.594f, 1.6f, 8.0f, 1.6f)
                close()
            }
        }.build()
        return _PlaySwipeLock!!
    }

private var _PlaySwipeLock: ImageVector? = null
