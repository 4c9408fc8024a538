/*
 * Supplies a 40 by 40 vector icon on AppIcons, built on first read and cached in the file-private
 * var below for every later read. Four paths are added and painted in order: first the translucent
 * dark disc, then three white shapes on top of it (a rectangular frame, an arch above the frame,
 * and a short vertical bar inside it). There is no clip group, and the disc alone spans the whole
 * viewport.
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

public val AppIcons.PlayUnlocked: ImageVector
    get() {
        // The cache is a mutable top-level var, so the null check cannot smart-cast it and !! is
        // needed.
        if (cachedPlayUnlocked != null) {
            return cachedPlayUnlocked!!
        }
        cachedPlayUnlocked = ImageVector.Builder(
            name = "PlayUnlocked",
            defaultWidth = 40.0.dp,
            defaultHeight = 40.0.dp,
            viewportWidth = 40.0f,
            viewportHeight = 40.0f,
        ).apply {
            // Dark gray fill at 0.36 alpha, so the disc is about 36 percent opaque and whatever
            // lies behind the icon shows through.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                fillAlpha = 0.36f,
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // A full circle of radius 20 around (20, 20), built from four quarter arcs. Each
                // lineTo goes to the point the pen already sits on, so it adds no length.
                moveTo(20.0f, 0.0f)
                lineTo(20.0f, 0.0f)
                arcTo(20.0f, 20.0f, 0.0f, false, true, 40.0f, 20.0f)
                lineTo(40.0f, 20.0f)
                arcTo(20.0f, 20.0f, 0.0f, false, true, 20.0f, 40.0f)
                lineTo(20.0f, 40.0f)
                arcTo(20.0f, 20.0f, 0.0f, false, true, 0.0f, 20.0f)
                lineTo(0.0f, 20.0f)
                arcTo(20.0f, 20.0f, 0.0f, false, true, 20.0f, 0.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Inner rectangle from (12.625, 19.656) to (27.375, 28) with corner radius 0.5,
                // traced counterclockwise on screen.
                moveTo(27.375f, 20.156f)
                curveTo(27.375f, 19.88f, 27.151f, 19.656f, 26.875f, 19.656f)
                horizontalLineTo(13.125f)
                curveTo(12.849f, 19.656f, 12.625f, 19.88f, 12.625f, 20.156f)
                verticalLineTo(27.5f)
                curveTo(12.625f, 27.776f, 12.849f, 28.0f, 13.125f, 28.0f)
                horizontalLineTo(26.875f)
                curveTo(27.151f, 28.0f, 27.375f, 27.776f, 27.375f, 27.5f)
                verticalLineTo(20.156f)
                close()
                // Outer rectangle from (11.125, 18.157) to (28.875, 29.5), traced clockwise. The
                // opposite directions cancel under the nonzero rule, so only a frame about 1.5
                // units thick is filled.
                moveTo(28.875f, 27.5f)
                curveTo(28.875f, 28.604f, 27.98f, 29.5f, 26.875f, 29.5f)
                horizontalLineTo(13.125f)
                curveTo(12.02f, 29.5f, 11.125f, 28.604f, 11.125f, 27.5f)
                verticalLineTo(20.156f)
                curveTo(11.125f, 19.052f, 12.02f, 18.157f, 13.125f, 18.157f)
                horizontalLineTo(26.875f)
                curveTo(27.98f, 18.157f, 28.875f, 19.052f, 28.875f, 20.156f)
                verticalLineTo(27.5f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Arch 1.5 units thick with outer radius about 5.08. Its left leg runs down to y
                // 19.656, the frame's inner top edge. The right leg stops at about y 16.25,
                // leaving a gap above the frame on that side.
                moveTo(23.583f, 15.503f)
                curveTo(23.583f, 13.581f, 21.992f, 12.0f, 20.0f, 12.0f)
                curveTo(18.008f, 12.0f, 16.417f, 13.581f, 16.416f, 15.503f)
                verticalLineTo(18.906f)
                curveTo(16.416f, 19.32f, 16.081f, 19.656f, 15.667f, 19.656f)
                curveTo(15.252f, 19.656f, 14.917f, 19.32f, 14.917f, 18.906f)
                verticalLineTo(15.503f)
                curveTo(14.917f, 12.727f, 17.206f, 10.5f, 20.0f, 10.5f)
                curveTo(22.794f, 10.501f, 25.083f, 12.727f, 25.083f, 15.503f)
                curveTo(25.083f, 15.917f, 24.748f, 16.253f, 24.334f, 16.254f)
                curveTo(23.919f, 16.254f, 23.583f, 15.917f, 23.583f, 15.503f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Rounded vertical bar 1.5 units wide, centered on x 20 and running from about y
                // 22 to y 25.7, inside the frame.
                moveTo(19.25f, 24.922f)
                verticalLineTo(22.734f)
                curveTo(19.25f, 22.32f, 19.586f, 21.985f, 20.0f, 21.985f)
                curveTo(20.414f, 21.985f, 20.75f, 22.32f, 20.75f, 22.734f)
                verticalLineTo(24.922f)
                curveTo(20.75f, 25.336f, 20.414f, 25.671f, 20.0f, 25.671f)
                curveTo(19.586f, 25.671f, 19.25f, 25.336f, 19.25f, 24.922f)
                close()
            }
        }.build()

        return cachedPlayUnlocked!!
    }

private var cachedPlayUnlocked: ImageVector? = null
