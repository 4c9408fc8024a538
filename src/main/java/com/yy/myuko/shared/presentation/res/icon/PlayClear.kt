/*
 * Lazily builds a 22dp icon of a rounded square frame with two L-shaped marks inside it, top-left
 * and bottom-right, and caches it in a private top-level var. The first read runs the Builder,
 * wraps its single path in a group clipped to the full viewport, and stores the result. Every
 * later read returns the stored instance. PlayClearRestore draws the same frame and differs only
 * in the marks.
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

public val AppIcons.PlayClear: ImageVector
    get() {
        if (_PlayClear != null) {
            return _PlayClear!!
        }
        _PlayClear = Builder(name = "PlayClear", defaultWidth = 22.0.dp, defaultHeight = 22.0.dp,
                viewportWidth = 22.0f, viewportHeight = 22.0f).apply {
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
                    // The outer outline runs clockwise on screen around 0.551..21.449, with each
                    // corner rounded by one cubic curve.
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
                    // The inner outline at 2.2..19.8 runs the other way, so NonZero cuts it out
                    // and leaves a frame 2.2 - 0.551 = 1.649 units thick.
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
                    // In the bottom-right mark the corner is at (17.84,17.84) and the arms run
                    // left and up to about 13.18. Each arm is 17.84 - 16.191 = 1.649 thick, the
                    // same as the frame.
                    moveTo(17.016f, 13.184f)
                    curveTo(17.471f, 13.184f, 17.84f, 13.552f, 17.84f, 14.008f)
                    verticalLineTo(17.016f)
                    curveTo(17.84f, 17.472f, 17.471f, 17.84f, 17.016f, 17.84f)
                    horizontalLineTo(14.008f)
                    curveTo(13.552f, 17.84f, 13.183f, 17.472f, 13.183f, 17.016f)
                    curveTo(13.183f, 16.56f, 13.552f, 16.191f, 14.008f, 16.191f)
                    horizontalLineTo(16.191f)
                    verticalLineTo(14.008f)
                    curveTo(16.191f, 13.552f, 16.56f, 13.184f, 17.016f, 13.184f)
                    close()
                    // The top-left mark mirrors the bottom-right one, with its corner at
                    // (4.16,4.16) and its arms running right and down to 8.817. Both marks lie
                    // inside the frame's hole, where the winding is zero, so they are filled.
                    moveTo(7.992f, 4.16f)
                    curveTo(8.448f, 4.16f, 8.817f, 4.529f, 8.817f, 4.985f)
                    curveTo(8.817f, 5.44f, 8.448f, 5.809f, 7.992f, 5.809f)
                    horizontalLineTo(5.809f)
                    verticalLineTo(7.992f)
                    curveTo(5.809f, 8.448f, 5.44f, 8.817f, 4.984f, 8.817f)
                    curveTo(4.529f, 8.817f, 4.16f, 8.448f, 4.16f, 7.992f)
                    verticalLineTo(4.985f)
                    curveTo(4.16f, 4.529f, 4.529f, 4.16f, 4.984f, 4.16f)
                    horizontalLineTo(7.992f)
                    close()
                }
            }
        }
        .build()
        // The !! is required because a mutable top-level var cannot be smart-cast.
        return _PlayClear!!
    }

/**
 * This is the backing cache for the getter above. It is private, so only that getter writes it,
 * and the suppression permits the leading underscore.
 */
@Suppress("ObjectPropertyName")
private var _PlayClear: ImageVector? = null
