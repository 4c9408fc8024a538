/*
 * Builds a 16 by 16 expand icon on AppIcons from two L-shaped brackets in opposite corners, filled
 * with a dark color at 46 percent alpha. The getter builds the vector once into the private field
 * below and returns that cached instance on every later read.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.PlayCommentExpand: ImageVector
    get() {
        if (_PlayCommentExpand != null) return _PlayCommentExpand!!

        _PlayCommentExpand = ImageVector.Builder(
            name = "PlayCommentExpand",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 0.46f,
            ) {
                // The bottom-right bracket is a 1.2-wide stroke outline whose outer corner is
                // (14.6, 14.6). Its arms reach to x = 7.4 and y = 7.4, and each end is rounded
                // with radius 0.6.
                moveTo(14f, 7.4f)
                curveTo(13.669f, 7.4f, 13.401f, 7.669f, 13.4f, 8f)
                verticalLineTo(13.4f)
                horizontalLineTo(8f)
                curveTo(7.669f, 13.4f, 7.401f, 13.669f, 7.4f, 14f)
                curveTo(7.4f, 14.331f, 7.669f, 14.6f, 8f, 14.6f)
                horizontalLineTo(14f)
                curveTo(14.331f, 14.6f, 14.6f, 14.331f, 14.6f, 14f)
                verticalLineTo(8f)
                curveTo(14.599f, 7.669f, 14.331f, 7.4f, 14f, 7.4f)
                close()
                // The top-left bracket mirrors the first through the center (8, 8), with its outer
                // corner at (1.4, 1.4) and arms reaching to x = 8.6 and y = 8.6. Both corners
                // therefore sit at the outer edges of the icon.
                moveTo(2f, 1.4f)
                curveTo(1.669f, 1.4f, 1.4f, 1.669f, 1.4f, 2f)
                verticalLineTo(8f)
                curveTo(1.4f, 8.331f, 1.669f, 8.6f, 2f, 8.6f)
                curveTo(2.331f, 8.599f, 2.6f, 8.331f, 2.6f, 8f)
                verticalLineTo(2.6f)
                horizontalLineTo(8f)
                curveTo(8.331f, 2.599f, 8.6f, 2.331f, 8.6f, 2f)
                curveTo(8.6f, 1.669f, 8.331f, 1.401f, 8f, 1.4f)
                horizontalLineTo(2f)
                close()
            }
        }.build()

        return _PlayCommentExpand!!
    }

@Suppress("ObjectPropertyName")
private var _PlayCommentExpand: ImageVector? = null
