/*
 * Builds the 16-by-16 delete glyph as a Compose ImageVector and caches it in a private file-level
 * nullable field, so the getter on AppIcons builds the vector on the first read and returns that
 * same instance on every later read. Viewport and default size are both 16, so one path unit is
 * one dp. The single filled path holds five closed subpaths: a lid bar, the bin body, two inner
 * bars and a top handle.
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

val AppIcons.Delete: ImageVector
    get() {
        // The cache is a mutable top-level var, so Kotlin cannot smart-cast it after the null
        // check; the !! here and at the return reads it back as non-null.
        if (_Delete != null) {
            return _Delete!!
        }
        _Delete = ImageVector.Builder(
            name = "Delete",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)), stroke = null,
                strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f, pathFillType = DefaultFillType
            ) {
                // Lid and body outline: a bar from x 0.4 to 15.6 between y 3.4 and 4.6 with
                // half-round ends, joined to walls from x 2.4 to 13.6 that reach down to y 15.6,
                // traced clockwise on screen.
                moveTo(15.0f, 3.4004f)
                curveTo(15.3314f, 3.4004f, 15.5996f, 3.6686f, 15.5996f, 4.0f)
                curveTo(15.5996f, 4.3314f, 15.3314f, 4.5996f, 15.0f, 4.5996f)
                horizontalLineTo(13.5996f)
                verticalLineTo(13.7305f)
                curveTo(13.5996f, 14.7542f, 12.7804f, 15.5996f, 11.75f, 15.5996f)
                horizontalLineTo(4.25f)
                curveTo(3.2197f, 15.5996f, 2.4004f, 14.7542f, 2.4004f, 13.7305f)
                verticalLineTo(4.5996f)
                horizontalLineTo(1.0f)
                curveTo(0.6686f, 4.5996f, 0.4004f, 4.3314f, 0.4004f, 4.0f)
                curveTo(0.4004f, 3.6686f, 0.6686f, 3.4004f, 1.0f, 3.4004f)
                horizontalLineTo(15.0f)
                close()
                // Body interior, traced counterclockwise, the opposite of the outline above; under
                // the default non-zero fill the two windings cancel and leave walls 1.2 units
                // thick, while reversing this subpath would fill the body solid.
                moveTo(3.5996f, 13.7305f)
                curveTo(3.5996f, 14.1088f, 3.8996f, 14.4004f, 4.25f, 14.4004f)
                horizontalLineTo(11.75f)
                curveTo(12.1004f, 14.4004f, 12.4004f, 14.1088f, 12.4004f, 13.7305f)
                verticalLineTo(4.5996f)
                horizontalLineTo(3.5996f)
                verticalLineTo(13.7305f)
                close()
                // Left bar, x 6.07 to 7.27 and y 6.4 to 11.93, wound clockwise so it fills again
                // inside the cut-out.
                moveTo(6.667f, 6.4004f)
                curveTo(6.9984f, 6.4004f, 7.2666f, 6.6686f, 7.2666f, 7.0f)
                verticalLineTo(11.333f)
                curveTo(7.2666f, 11.6644f, 6.9984f, 11.9336f, 6.667f, 11.9336f)
                curveTo(6.3356f, 11.9336f, 6.0674f, 11.6644f, 6.0674f, 11.333f)
                verticalLineTo(7.0f)
                curveTo(6.0674f, 6.6686f, 6.3356f, 6.4004f, 6.667f, 6.4004f)
                close()
                // Right bar, the same shape shifted 2.67 units right.
                moveTo(9.333f, 6.4004f)
                curveTo(9.6644f, 6.4004f, 9.9326f, 6.6686f, 9.9326f, 7.0f)
                verticalLineTo(11.333f)
                curveTo(9.9326f, 11.6644f, 9.6644f, 11.9336f, 9.333f, 11.9336f)
                curveTo(9.0017f, 11.9336f, 8.7334f, 11.6644f, 8.7334f, 11.333f)
                verticalLineTo(7.0f)
                curveTo(8.7334f, 6.6686f, 9.0017f, 6.4004f, 9.333f, 6.4004f)
                close()
                // Handle: a rounded bar from x 4.4 to 11.6 between y 0.4 and 1.6, clear of the lid
                // below it.
                moveTo(11.0f, 0.4004f)
                curveTo(11.3314f, 0.4004f, 11.5996f, 0.6686f, 11.5996f, 1.0f)
                curveTo(11.5996f, 1.3314f, 11.3314f, 1.5996f, 11.0f, 1.5996f)
                horizontalLineTo(5.0f)
                curveTo(4.6686f, 1.5996f, 4.4004f, 1.3314f, 4.4004f, 1.0f)
                curveTo(4.4004f, 0.6686f, 4.6686f, 0.4004f, 5.0f, 0.4004f)
                horizontalLineTo(11.0f)
                close()
            }
        }.build()
        return _Delete!!
    }

private var _Delete: ImageVector? = null
