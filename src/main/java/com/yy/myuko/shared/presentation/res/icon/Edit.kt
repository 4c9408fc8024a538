/*
 * Produces a 16 by 16 edit icon: a square frame open at its top-right corner, with a pencil
 * crossing that gap. It is drawn as one filled path and cached. The getter builds the ImageVector
 * only while the private field is null and afterwards returns the stored instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.Edit: ImageVector
    get() {
        if (_Edit != null) {
            return _Edit!!
        }
        _Edit = Builder(
            name = "Edit", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
            viewportWidth = 16.0f, viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                4.0f, pathFillType = DefaultFillType
            ) {
                // Frame: one closed outline that starts at the rounded end of the top edge at x
                // 7.88. It runs along the inner edges to the rounded end of the right wall at y
                // 8.12, then back along the outer edges. This leaves the top-right corner open for
                // the pencil.
                moveTo(7.2774f, 0.9004f)
                curveTo(7.6087f, 0.9004f, 7.8779f, 1.1686f, 7.8779f, 1.5f)
                curveTo(7.8779f, 1.8314f, 7.6087f, 2.0996f, 7.2774f, 2.0996f)
                horizontalLineTo(2.2227f)
                curveTo(2.1552f, 2.0996f, 2.0996f, 2.1552f, 2.0996f, 2.2227f)
                verticalLineTo(13.7774f)
                curveTo(2.0996f, 13.8449f, 2.1552f, 13.9004f, 2.2227f, 13.9004f)
                horizontalLineTo(13.7774f)
                curveTo(13.8449f, 13.9004f, 13.9004f, 13.8449f, 13.9004f, 13.7774f)
                verticalLineTo(8.7227f)
                curveTo(13.9004f, 8.3913f, 14.1686f, 8.1221f, 14.5f, 8.1221f)
                curveTo(14.8314f, 8.1221f, 15.0996f, 8.3913f, 15.0996f, 8.7227f)
                verticalLineTo(13.7774f)
                curveTo(15.0996f, 14.5076f, 14.5076f, 15.0996f, 13.7774f, 15.0996f)
                horizontalLineTo(2.2227f)
                curveTo(1.4924f, 15.0996f, 0.9004f, 14.5076f, 0.9004f, 13.7774f)
                verticalLineTo(2.2227f)
                curveTo(0.9004f, 1.4924f, 1.4924f, 0.9004f, 2.2227f, 0.9004f)
                horizontalLineTo(7.2774f)
                close()
                // Pencil body, traced clockwise on screen from its top corner at (11.86, 0.9) to
                // the rounded upper-right end near x 14.92. From there it runs down to the squared
                // lower-left base, which spans x 3.79 to 7.03 at y 12.21, then up the left side
                // and back to the start.
                moveTo(11.8613f, 0.9004f)
                curveTo(12.0206f, 0.9004f, 12.1736f, 0.9636f, 12.2861f, 1.0762f)
                lineTo(14.9238f, 3.7149f)
                curveTo(15.158f, 3.9492f, 15.158f, 4.3292f, 14.9238f, 4.5635f)
                lineTo(7.4551f, 12.0352f)
                curveTo(7.3426f, 12.1476f, 7.1903f, 12.2109f, 7.0313f, 12.2109f)
                horizontalLineTo(4.3887f)
                curveTo(4.0574f, 12.2109f, 3.7892f, 11.9426f, 3.7891f, 11.6113f)
                verticalLineTo(8.9824f)
                curveTo(3.7891f, 8.8236f, 3.8517f, 8.6711f, 3.9639f, 8.5586f)
                lineTo(11.4375f, 1.0762f)
                lineTo(11.5283f, 1.001f)
                curveTo(11.6261f, 0.9356f, 11.742f, 0.9005f, 11.8613f, 0.9004f)
                close()
                // Inner cut-out of the pencil, wound counter-clockwise against the clockwise body
                // so the default non-zero fill rule leaves it hollow. For example, its bottom edge
                // at y 11.0108 sits 1.2 units above the body's bottom edge at 12.2109.
                moveTo(4.9883f, 9.2305f)
                verticalLineTo(11.0108f)
                horizontalLineTo(6.7822f)
                lineTo(13.6504f, 4.1387f)
                lineTo(11.8613f, 2.3477f)
                lineTo(4.9883f, 9.2305f)
                close()
            }
        }
            .build()
        return _Edit!!
    }

private var _Edit: ImageVector? = null
