/*
 * Lazily builds a 22dp icon with the same rounded square frame as PlayClear, but with its two
 * L-shaped marks turned so their corners face the centre. It caches the result in a private
 * top-level var. The first read builds the path inside a group clipped to the viewport and stores
 * it, and later reads return that instance. The frame path is identical in both files, so an edit
 * to it must be made in both to keep them matching.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlayClearRestore: ImageVector
    get() {
        if (_PlayClearRestore != null) {
            return _PlayClearRestore!!
        }
        _PlayClearRestore = Builder(name = "PlayClearRestore", defaultWidth = 22.0.dp,
                defaultHeight = 22.0.dp, viewportWidth = 22.0f, viewportHeight = 22.0f).apply {
            // Clipped to the 22x22 viewport
            group(clipPathData = PathData {
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(22.0f)
                verticalLineToRelative(22.0f)
                horizontalLineToRelative(-22.0f)
                close()
            }) {
                path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
                        strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                        pathFillType = NonZero) {
                    // The outer and inner outlines run in opposite directions, so NonZero fills
                    // only the band between 0.551 and 2.2 on each side, which is 1.649 units wide.
                    moveTo(19.422f, 0.551f)
                    curveTo(20.361f, 0.551f, 21.449f, 1.189f, 21.449f, 2.338f)
                    verticalLineTo(19.663f)
                    curveTo(21.449f, 20.812f, 20.361f, 21.45f, 19.422f, 21.45f)
                    horizontalLineTo(2.578f)
                    curveTo(1.639f, 21.45f, 0.551f, 20.812f, 0.551f, 19.663f)
                    verticalLineTo(2.338f)
                    curveTo(0.551f, 1.189f, 1.639f, 0.551f, 2.578f, 0.551f)
                    horizontalLineTo(19.422f)
                    close()
                    moveTo(2.578f, 2.2f)
                    curveTo(2.42f, 2.2f, 2.304f, 2.253f, 2.242f, 2.302f)
                    curveTo(2.193f, 2.342f, 2.197f, 2.361f, 2.199f, 2.349f)
                    verticalLineTo(19.652f)
                    curveTo(2.197f, 19.64f, 2.193f, 19.659f, 2.242f, 19.699f)
                    curveTo(2.304f, 19.748f, 2.42f, 19.801f, 2.578f, 19.801f)
                    horizontalLineTo(19.422f)
                    curveTo(19.58f, 19.801f, 19.696f, 19.748f, 19.758f, 19.699f)
                    curveTo(19.807f, 19.659f, 19.803f, 19.64f, 19.801f, 19.652f)
                    verticalLineTo(2.349f)
                    curveTo(19.803f, 2.361f, 19.807f, 2.342f, 19.758f, 2.302f)
                    curveTo(19.696f, 2.253f, 19.58f, 2.2f, 19.422f, 2.2f)
                    horizontalLineTo(2.578f)
                    close()
                    // In the bottom-right mark the corner sits at (13.183,13.184), nearest the
                    // centre, and the arms run right and down to 17.84. Each arm spans 17.84 -
                    // 13.183 = 4.657 units and is 14.833 - 13.184 = 1.649 thick.
                    moveTo(17.016f, 13.184f)
                    curveTo(17.471f, 13.184f, 17.84f, 13.552f, 17.84f, 14.008f)
                    curveTo(17.84f, 14.464f, 17.471f, 14.833f, 17.016f, 14.833f)
                    horizontalLineTo(14.832f)
                    verticalLineTo(17.016f)
                    curveTo(14.832f, 17.472f, 14.463f, 17.84f, 14.008f, 17.84f)
                    curveTo(13.552f, 17.84f, 13.183f, 17.472f, 13.183f, 17.016f)
                    verticalLineTo(14.008f)
                    curveTo(13.183f, 13.552f, 13.552f, 13.184f, 14.008f, 13.184f)
                    horizontalLineTo(17.016f)
                    close()
                    // In the top-left mark the corner is at (8.817,8.817) and the arms run up and
                    // left to 4.16. It is the point mirror of the bottom-right mark about (11,11),
                    // since 22 - 13.183 = 8.817 and 22 - 17.84 = 4.16.
                    moveTo(7.992f, 4.16f)
                    curveTo(8.448f, 4.16f, 8.817f, 4.529f, 8.817f, 4.985f)
                    verticalLineTo(7.992f)
                    curveTo(8.817f, 8.448f, 8.448f, 8.817f, 7.992f, 8.817f)
                    horizontalLineTo(4.984f)
                    curveTo(4.529f, 8.817f, 4.16f, 8.448f, 4.16f, 7.992f)
                    curveTo(4.16f, 7.537f, 4.529f, 7.168f, 4.984f, 7.168f)
                    horizontalLineTo(7.168f)
                    verticalLineTo(4.985f)
                    curveTo(7.168f, 4.529f, 7.537f, 4.16f, 7.992f, 4.16f)
                    close()
                }
            }
        }
        .build()
        // The !! is required because a mutable top-level var cannot be smart-cast.
        return _PlayClearRestore!!
    }

/**
 * This is the backing cache for the getter above, written only there, and the suppression permits
 * the leading underscore.
 */
@Suppress("ObjectPropertyName")
private var _PlayClearRestore: ImageVector? = null
