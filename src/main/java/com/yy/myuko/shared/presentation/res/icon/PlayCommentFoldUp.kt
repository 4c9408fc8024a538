/*
 * Builds a 16 by 16 fold-up icon on AppIcons from two L-shaped brackets, using the same fill color
 * and 46 percent alpha as the expand icon. The getter builds the vector once, stores it in the
 * private field below and afterwards returns the cached instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.PlayCommentFoldUp: ImageVector
    get() {
        if (_PlayCommentFoldUp != null) return _PlayCommentFoldUp!!

        _PlayCommentFoldUp = ImageVector.Builder(
            name = "PlayCommentFoldUp",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 0.46f,
            ) {
                // The bottom-right bracket has its corner at (9.4, 9.4) near the center, with
                // 1.2-wide arms running out to x = 15.6 and y = 15.6. Unlike the expand icon, its
                // corner faces inward.
                moveTo(10f, 9.4f)
                curveTo(9.669f, 9.4f, 9.4f, 9.669f, 9.4f, 10f)
                verticalLineTo(15f)
                curveTo(9.4f, 15.331f, 9.669f, 15.6f, 10f, 15.6f)
                curveTo(10.331f, 15.6f, 10.6f, 15.331f, 10.6f, 15f)
                verticalLineTo(10.6f)
                horizontalLineTo(15f)
                curveTo(15.331f, 10.6f, 15.6f, 10.331f, 15.6f, 10f)
                curveTo(15.6f, 9.669f, 15.331f, 9.4f, 15f, 9.4f)
                horizontalLineTo(10f)
                close()
                // The top-left bracket mirrors the first through (8, 8). Its corner is at (6.6,
                // 6.6), and its arms run back to x = 0.4 and y = 0.4.
                moveTo(6f, 0.4f)
                curveTo(5.669f, 0.4f, 5.4f, 0.669f, 5.4f, 1f)
                verticalLineTo(5.4f)
                horizontalLineTo(1f)
                curveTo(0.669f, 5.4f, 0.4f, 5.669f, 0.4f, 6f)
                curveTo(0.4f, 6.331f, 0.669f, 6.6f, 1f, 6.6f)
                horizontalLineTo(6f)
                curveTo(6.331f, 6.6f, 6.6f, 6.331f, 6.6f, 6f)
                verticalLineTo(1f)
                curveTo(6.6f, 0.669f, 6.331f, 0.4f, 6f, 0.4f)
                close()
            }
        }.build()

        return _PlayCommentFoldUp!!
    }

@Suppress("ObjectPropertyName")
private var _PlayCommentFoldUp: ImageVector? = null
