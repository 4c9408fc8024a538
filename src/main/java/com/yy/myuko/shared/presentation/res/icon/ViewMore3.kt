/*
 * Defines a lazily built 12 by 12 dp grey vector icon on AppIcons: a ring around an outlined,
 * right-pointing triangle with rounded corners, drawn as one filled path in a square clip group.
 * The first read of LoadMore3 builds it, and later reads reuse it.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

/**
 * No locking here either, so the first read is assumed to come from one thread.
 */
public val AppIcons.LoadMore3: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "LoadMore3",
        defaultWidth = 12.dp,
        defaultHeight = 12.dp,
        viewportWidth = 12.0f,
        viewportHeight = 12.0f
    ).apply {
        // Clip the content to the icon bounds
        group(
            clipPathData = PathBuilder().apply {
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(12.0f)
                verticalLineToRelative(12.0f)
                horizontalLineToRelative(-12.0f)
                close()
            }.nodes
        ) {
            path(fill = SolidColor(Color(0xFF999999))) {
                moveTo(6.001f, 0.301f)
                curveTo(9.149f, 0.301f, 11.701f, 2.852f, 11.701f, 6.0f)
                curveTo(11.701f, 9.148f, 9.149f, 11.7f, 6.001f, 11.7f)
                curveTo(2.853f, 11.7f, 0.302f, 9.148f, 0.302f, 6.0f)
                curveTo(0.302f, 2.852f, 2.853f, 0.301f, 6.001f, 0.301f)
                close()
                // The inner circle runs counter-clockwise against the outer one, so under the
                // non-zero fill rule it cuts a hole, leaving a ring 0.9 units thick (radius 5.7
                // minus 4.801).
                moveTo(6.001f, 1.2f)
                curveTo(3.35f, 1.2f, 1.201f, 3.349f, 1.201f, 6.0f)
                curveTo(1.201f, 8.651f, 3.35f, 10.801f, 6.001f, 10.801f)
                curveTo(8.652f, 10.801f, 10.802f, 8.651f, 10.802f, 6.0f)
                curveTo(10.802f, 3.349f, 8.652f, 1.2f, 6.001f, 1.2f)
                close()
                // Rounded triangle with corners near (4.427, 4.125), (8.326, 6.0) and (4.427,
                // 7.875), wound clockwise so it is filled again inside the hole.
                moveTo(4.658f, 3.731f)
                curveTo(4.801f, 3.652f, 4.977f, 3.657f, 5.115f, 3.743f)
                lineTo(8.115f, 5.618f)
                curveTo(8.247f, 5.7f, 8.326f, 5.845f, 8.326f, 6.0f)
                curveTo(8.326f, 6.155f, 8.247f, 6.3f, 8.115f, 6.382f)
                lineTo(5.115f, 8.257f)
                curveTo(4.977f, 8.343f, 4.801f, 8.348f, 4.658f, 8.269f)
                curveTo(4.515f, 8.189f, 4.427f, 8.039f, 4.427f, 7.875f)
                verticalLineTo(4.125f)
                curveTo(4.427f, 3.961f, 4.515f, 3.811f, 4.658f, 3.731f)
                close()
                // This smaller triangle runs the opposite way, so it cuts out the middle and
                // leaves only a triangular outline about 0.9 wide (5.326 minus 4.427 on the left
                // edge).
                moveTo(5.326f, 7.063f)
                lineTo(7.026f, 6.0f)
                lineTo(5.326f, 4.937f)
                verticalLineTo(7.063f)
                close()
            }
        }
    }.build()
}
