/*
 * Builds a 14 by 14 frame-and-triangle glyph filled with a brush the caller passes in. It caches
 * the result the same way: it returns the stored vector if one is set for that brush, and otherwise it builds the
 * vector, stores it through also and returns it. The shapes are one path with a 0.92 fill alpha,
 * placed inside a group whose clip covers the whole viewport.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal fun AppIcons.EquipmentSmall(fill: Brush): ImageVector {
    _EquipmentSmall?.takeIf { _EquipmentSmallFill == fill }?.let { return it }

    return ImageVector.Builder(
        name = "EquipmentSmall",
        defaultWidth = 14.0.dp,
        defaultHeight = 14.0.dp,
        viewportWidth = 14.0f,
        viewportHeight = 14.0f
    ).apply {
        // The clip path traces the viewport square: from (0,0) it goes +14 across to (14,0), +14
        // down to (14,14), -14 back to (0,14), then closes. Anything drawn outside 0 to 14 on
        // either axis is cut off. The frame's outer edges sit exactly on x 0 and 14, and the
        // triangle's base sits exactly on y 14, so both lie on the clip bounds.
        group(
            clipPathData = PathBuilder()
                .moveTo(0.0f, 0.0f)
                .horizontalLineToRelative(14.0f)
                .verticalLineToRelative(14.0f)
                .horizontalLineToRelative(-14.0f)
                .close()
                .nodes,
        ) {
            path(
                fill = fill,
                fillAlpha = 0.92f
            ) {
                // This triangle has a rounded apex around (7, 9.779) and a base at y 14 that runs
                // from x 4.908 to 9.092.
                moveTo(6.588f, 9.953f)
                curveTo(6.697f, 9.841f, 6.845f, 9.779f, 7.0f, 9.779f)
                curveTo(7.155f, 9.779f, 7.303f, 9.841f, 7.412f, 9.953f)
                lineTo(9.504f, 12.983f)
                curveTo(9.586f, 13.066f, 9.641f, 13.172f, 9.664f, 13.288f)
                curveTo(9.686f, 13.404f, 9.675f, 13.523f, 9.631f, 13.632f)
                curveTo(9.587f, 13.741f, 9.512f, 13.834f, 9.416f, 13.9f)
                curveTo(9.32f, 13.965f, 9.207f, 14.0f, 9.092f, 14.0f)
                horizontalLineTo(4.908f)
                curveTo(4.793f, 14.0f, 4.68f, 13.965f, 4.584f, 13.9f)
                curveTo(4.488f, 13.834f, 4.413f, 13.741f, 4.369f, 13.632f)
                curveTo(4.325f, 13.523f, 4.314f, 13.404f, 4.336f, 13.288f)
                curveTo(4.359f, 13.172f, 4.414f, 13.066f, 4.496f, 12.983f)
                lineTo(6.588f, 9.953f)
                close()
                // The frame is a single loop that follows the outer edge and then the inner edge.
                // The band is 1.167 units wide: 0 to 1.167 on the left and 12.833 to 14 on the
                // right. Its bottom edge stops at x 3.5 and 10.5 with rounded caps, leaving the
                // gap above the triangle.
                moveTo(12.25f, 0.0f)
                curveTo(13.169f, 0.0f, 13.943f, 0.677f, 13.997f, 1.563f)
                lineTo(14.0f, 1.662f)
                verticalLineTo(9.658f)
                curveTo(14.0f, 10.557f, 13.259f, 11.267f, 12.351f, 11.316f)
                lineTo(12.25f, 11.319f)
                horizontalLineTo(10.5f)
                curveTo(10.351f, 11.319f, 10.208f, 11.261f, 10.1f, 11.157f)
                curveTo(9.992f, 11.052f, 9.927f, 10.91f, 9.918f, 10.758f)
                curveTo(9.91f, 10.607f, 9.958f, 10.458f, 10.053f, 10.341f)
                curveTo(10.149f, 10.225f, 10.284f, 10.15f, 10.432f, 10.132f)
                lineTo(10.5f, 10.128f)
                horizontalLineTo(12.25f)
                curveTo(12.56f, 10.128f, 12.795f, 9.935f, 12.829f, 9.713f)
                lineTo(12.833f, 9.658f)
                verticalLineTo(1.662f)
                curveTo(12.833f, 1.436f, 12.622f, 1.227f, 12.326f, 1.196f)
                lineTo(12.25f, 1.191f)
                horizontalLineTo(1.75f)
                curveTo(1.44f, 1.191f, 1.205f, 1.385f, 1.171f, 1.606f)
                lineTo(1.167f, 1.662f)
                verticalLineTo(9.658f)
                curveTo(1.167f, 9.883f, 1.378f, 10.093f, 1.674f, 10.123f)
                lineTo(1.75f, 10.128f)
                horizontalLineTo(3.5f)
                curveTo(3.649f, 10.128f, 3.792f, 10.186f, 3.9f, 10.29f)
                curveTo(4.008f, 10.394f, 4.073f, 10.537f, 4.082f, 10.689f)
                curveTo(4.09f, 10.84f, 4.042f, 10.989f, 3.947f, 11.106f)
                curveTo(3.851f, 11.222f, 3.716f, 11.297f, 3.568f, 11.315f)
                lineTo(3.5f, 11.319f)
                horizontalLineTo(1.75f)
                curveTo(0.831f, 11.319f, 0.057f, 10.642f, 0.003f, 9.757f)
                lineTo(0.0f, 9.658f)
                verticalLineTo(1.662f)
                curveTo(0.0f, 0.763f, 0.741f, 0.052f, 1.648f, 0.003f)
                lineTo(1.75f, 0.0f)
                horizontalLineTo(12.25f)
                close()
            }
        }
    }.build().also { _EquipmentSmall = it; _EquipmentSmallFill = fill }
}

/**
 * Holds the cached vector, which the also block writes each time it builds one.
 */
private var _EquipmentSmall: ImageVector? = null

/**
 * Holds the brush the cached vector was built with.
 */
private var _EquipmentSmallFill: Brush? = null
