/*
 * Builds a 16 by 16 white icon on AppIcons: an outlined message box with a pointer at the bottom
 * center and two bars inside. The getter returns the vector cached in the private field, or builds
 * the single path, stores it and returns it. The outline is made by cutting an inner hole out of a
 * solid filled box.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.PlayCommentReply: ImageVector
    get() {
        if (_PlayCommentReply != null) return _PlayCommentReply!!

        _PlayCommentReply = ImageVector.Builder(
            name = "PlayCommentReply",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 1f,
            ) {
                // The outer edge runs clockwise on screen around a box from (0.4, 0.4) to (15.6,
                // 13.446) with rounded corners of radius 0.6. It includes a pointer that leaves at
                // x = 10.036, reaches a rounded tip at (8, 15.6) and returns at x = 5.964.
                moveTo(15f, 0.4f)
                curveTo(15.331f, 0.4f, 15.6f, 0.669f, 15.6f, 1f)
                verticalLineTo(12.846f)
                curveTo(15.6f, 13.177f, 15.331f, 13.446f, 15f, 13.446f)
                horizontalLineTo(10.036f)
                lineTo(8.466f, 15.378f)
                curveTo(8.352f, 15.518f, 8.181f, 15.6f, 8f, 15.6f)
                curveTo(7.819f, 15.6f, 7.648f, 15.518f, 7.534f, 15.378f)
                lineTo(5.964f, 13.446f)
                horizontalLineTo(1f)
                curveTo(0.669f, 13.446f, 0.4f, 13.177f, 0.4f, 12.846f)
                verticalLineTo(1f)
                curveTo(0.4f, 0.669f, 0.669f, 0.4f, 1f, 0.4f)
                horizontalLineTo(15f)
                close()
                // The inner edge runs counterclockwise, so under the default non-zero fill it
                // cancels the outer area and leaves a 1.2-wide border. Its own tip at (8, 14.048)
                // keeps the pointer hollow as well.
                moveTo(1.6f, 12.246f)
                horizontalLineTo(6.25f)
                curveTo(6.431f, 12.246f, 6.602f, 12.328f, 6.716f, 12.468f)
                lineTo(8f, 14.048f)
                lineTo(9.284f, 12.468f)
                curveTo(9.398f, 12.328f, 9.569f, 12.246f, 9.75f, 12.246f)
                horizontalLineTo(14.4f)
                verticalLineTo(1.6f)
                horizontalLineTo(1.6f)
                verticalLineTo(12.246f)
                close()
                // Both bars are clockwise and sit inside the hole, where the winding sum is zero,
                // so they are filled again. This bar spans x = 3.631 to 7.522 and is about 1.2
                // tall.
                moveTo(6.923f, 7.4f)
                curveTo(7.254f, 7.4f, 7.522f, 7.669f, 7.522f, 8f)
                curveTo(7.522f, 8.331f, 7.254f, 8.601f, 6.923f, 8.601f)
                horizontalLineTo(4.23f)
                curveTo(3.899f, 8.601f, 3.631f, 8.331f, 3.631f, 8f)
                curveTo(3.631f, 7.669f, 3.899f, 7.4f, 4.23f, 7.4f)
                horizontalLineTo(6.923f)
                close()
                // The upper, longer bar spans x = 3.631 to 10.215 and y = 3.9 to 5.101.
                moveTo(9.615f, 3.9f)
                curveTo(9.946f, 3.9f, 10.215f, 4.169f, 10.215f, 4.5f)
                curveTo(10.215f, 4.831f, 9.947f, 5.101f, 9.615f, 5.101f)
                horizontalLineTo(4.23f)
                curveTo(3.899f, 5.101f, 3.631f, 4.831f, 3.631f, 4.5f)
                curveTo(3.631f, 4.169f, 3.899f, 3.9f, 4.23f, 3.9f)
                horizontalLineTo(9.615f)
                close()
            }
        }.build()

        return _PlayCommentReply!!
    }

@Suppress("ObjectPropertyName")
private var _PlayCommentReply: ImageVector? = null
