/*
 * Builds a 16 by 16 dp person outline on first read and caches it in a private file-level var, so
 * later reads return the same instance. The single solid-filled path holds two rings, shoulders
 * and head, each made from a clockwise outer contour and a counterclockwise inner one that the
 * default non-zero fill turns into a hole.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

private var userCache: ImageVector? = null

val AppIcons.User: ImageVector
    get() {
        // The !! is required because a top-level var is not smart-cast; the builder runs only
        // while userCache is null.
        if (userCache != null) return userCache!!
        userCache = ImageVector.Builder(
            name = "User",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A))) {
                // Outer shoulders contour: a rounded top whose sides curve into the bottom edge at
                // y = 15.2666.
                moveTo(10f, 8.7334f)
                curveTo(12.538f, 8.7334f, 14.5996f, 10.795f, 14.5996f, 13.333f)
                curveTo(14.5996f, 14.3976f, 13.7316f, 15.2664f, 12.667f, 15.2666f)
                horizontalLineTo(3.333f)
                curveTo(2.2685f, 15.2664f, 1.4004f, 14.3976f, 1.4004f, 13.333f)
                curveTo(1.4004f, 10.795f, 3.462f, 8.7334f, 6f, 8.7334f)
                horizontalLineTo(10f)
                close()
                // Traced in reverse and inset about 1.2 units (1.4004 to 2.5996 on the left,
                // 8.7334 to 9.9326 on top), leaving a band 1.2 wide.
                moveTo(6f, 9.9326f)
                curveTo(4.1247f, 9.9326f, 2.5996f, 11.4577f, 2.5996f, 13.333f)
                curveTo(2.5996f, 13.7349f, 2.9312f, 14.0662f, 3.333f, 14.0664f)
                horizontalLineTo(12.667f)
                curveTo(13.0688f, 14.0662f, 13.4004f, 13.7349f, 13.4004f, 13.333f)
                curveTo(13.4004f, 11.4577f, 11.8753f, 9.9326f, 10f, 9.9326f)
                horizontalLineTo(6f)
                close()
                // Four cubic arcs approximating a circle centred at (8, 4.333) with radius 3.6,
                // i.e. 11.5996 − 8.
                moveTo(8f, 0.7334f)
                curveTo(9.9882f, 0.7334f, 11.5996f, 2.3448f, 11.5996f, 4.333f)
                curveTo(11.5996f, 6.3212f, 9.9882f, 7.9326f, 8f, 7.9326f)
                curveTo(6.0118f, 7.9326f, 4.4004f, 6.3212f, 4.4004f, 4.333f)
                curveTo(4.4004f, 2.3448f, 6.0118f, 0.7334f, 8f, 0.7334f)
                close()
                // Reverse-traced circle of radius 2.4 (10.4004 − 8) at the same centre, so the
                // head becomes a ring 1.2 thick.
                moveTo(8f, 1.9326f)
                curveTo(6.6745f, 1.9326f, 5.5996f, 3.0075f, 5.5996f, 4.333f)
                curveTo(5.5996f, 5.6585f, 6.6745f, 6.7334f, 8f, 6.7334f)
                curveTo(9.3255f, 6.7334f, 10.4004f, 5.6585f, 10.4004f, 4.333f)
                curveTo(10.4004f, 3.0075f, 9.3255f, 1.9326f, 8f, 1.9326f)
                close()
            }
        }.build()
        return userCache!!
    }
