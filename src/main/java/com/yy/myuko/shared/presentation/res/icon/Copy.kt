/*
 * Supplies a 16 by 16 icon as a Compose ImageVector through a read-only extension property on
 * AppIcons. The getter builds the vector on the first read and stores it in the file-private _Copy
 * field. Each later read returns that same instance. One white-filled path holds five closed
 * subpaths: an outer rounded rectangle with a hole cut into it, a bent strip along the top and
 * right edges, and two horizontal bars inside the hole.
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

public val AppIcons.copy: ImageVector
    get() {
        // While _Copy is set, the getter returns it at once. The builder below runs only while the
        // field is still null.
        if (_Copy != null) { return _Copy!! }
        // Viewport and default size are both 16, so one path unit is one dp at the default size.
        // Drawing at another size scales every coordinate by the same factor.
        _Copy = ImageVector.Builder(
            name = "Copy",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // The fill type is the default NonZero rule. A subpath traced the opposite way round
            // from the one enclosing it cancels that area and leaves a hole.
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // The outer rounded rectangle starts at the top right, runs down the right side,
                // left along the bottom and back up. That is clockwise on screen, where y grows
                // downward.
                moveTo(11.375f, 3.0254f)
                curveTo(12.2587f, 3.0254f, 12.9746f, 3.7414f, 12.9746f, 4.625f)
                verticalLineTo(14.0f)
                curveTo(12.9746f, 14.8837f, 12.2587f, 15.5996f, 11.375f, 15.5996f)
                horizontalLineTo(2.0f)
                curveTo(1.1164f, 15.5996f, 0.4004f, 14.8837f, 0.4004f, 14.0f)
                verticalLineTo(4.625f)
                curveTo(0.4004f, 3.7414f, 1.1164f, 3.0254f, 2.0f, 3.0254f)
                horizontalLineTo(11.375f)
                close()
                // The inner rectangle is traced the other way round, so NonZero cuts it out. Its
                // edges sit 1.2 units inside the outer ones (0.4004 to 1.5996, 15.5996 to
                // 14.4004), which leaves a border 1.2 wide.
                moveTo(2.0f, 4.2246f)
                curveTo(1.7791f, 4.2246f, 1.5996f, 4.4041f, 1.5996f, 4.625f)
                verticalLineTo(14.0f)
                curveTo(1.5996f, 14.2209f, 1.7791f, 14.4004f, 2.0f, 14.4004f)
                horizontalLineTo(11.375f)
                curveTo(11.5959f, 14.4004f, 11.7754f, 14.2209f, 11.7754f, 14.0f)
                verticalLineTo(4.625f)
                curveTo(11.7754f, 4.4041f, 11.5959f, 4.2246f, 11.375f, 4.2246f)
                horizontalLineTo(2.0f)
                close()
                // A separate bent strip runs from x 5.375 across the top and down the right side
                // to y 11.5, with rounded ends. It never touches the rectangle, which starts at y
                // 3.0254 and ends at x 12.9746.
                moveTo(14.0f, 0.4004f)
                curveTo(14.8837f, 0.4004f, 15.5996f, 1.1164f, 15.5996f, 2.0f)
                verticalLineTo(11.5f)
                curveTo(15.5996f, 11.8314f, 15.3314f, 12.0996f, 15.0f, 12.0996f)
                curveTo(14.6686f, 12.0996f, 14.4004f, 11.8314f, 14.4004f, 11.5f)
                verticalLineTo(2.0f)
                curveTo(14.4004f, 1.7791f, 14.2209f, 1.5996f, 14.0f, 1.5996f)
                horizontalLineTo(5.375f)
                curveTo(5.0436f, 1.5996f, 4.7754f, 1.3314f, 4.7754f, 1.0f)
                curveTo(4.7754f, 0.6686f, 5.0436f, 0.4004f, 5.375f, 0.4004f)
                horizontalLineTo(14.0f)
                close()
                // This is the shorter bar, from x 3.0254 to 7.7246 at y 8.7129 to 9.9121. It is
                // traced clockwise inside the hole, where the winding count is zero, so it is
                // filled again.
                moveTo(7.125f, 8.7129f)
                curveTo(7.4564f, 8.7129f, 7.7246f, 8.9811f, 7.7246f, 9.3125f)
                curveTo(7.7246f, 9.6439f, 7.4564f, 9.9121f, 7.125f, 9.9121f)
                horizontalLineTo(3.625f)
                curveTo(3.2936f, 9.9121f, 3.0254f, 9.6439f, 3.0254f, 9.3125f)
                curveTo(3.0254f, 8.9811f, 3.2936f, 8.7129f, 3.625f, 8.7129f)
                horizontalLineTo(7.125f)
                close()
                // This is the longer bar above it, reaching x 9.4746. Its rounded ends have a
                // radius of about 0.6 (6.6875 minus 6.0879).
                moveTo(8.875f, 6.0879f)
                curveTo(9.2064f, 6.0879f, 9.4746f, 6.3561f, 9.4746f, 6.6875f)
                curveTo(9.4746f, 7.0189f, 9.2064f, 7.2871f, 8.875f, 7.2871f)
                horizontalLineTo(3.625f)
                curveTo(3.2936f, 7.2871f, 3.0254f, 7.0189f, 3.0254f, 6.6875f)
                curveTo(3.0254f, 6.3561f, 3.2936f, 6.0879f, 3.625f, 6.0879f)
                horizontalLineTo(8.875f)
                close()
            }
        }.build()

        // The non-null assertion cannot fail because the statement above has just assigned the
        // field.
        return _Copy!!
    }

/**
 * The suppression only silences the underscore naming warning. The field is private to this file,
 * so only this getter reads or writes it.
 */
@Suppress("ObjectPropertyName")
private var _Copy: ImageVector? = null
