/*
 * Builds a 48 by 48 vector glyph that is filled with the brush the caller passes in. The result is
 * kept in a file-private variable, so the path data is turned into an ImageVector once per brush. The
 * function returns the stored vector when one exists for the same brush. Otherwise it runs the builder, stores the
 * built vector through the also block and hands back that same instance, so later calls with that brush get the
 * same object.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

internal fun AppIcons.EquipmentBig(fill: Brush): ImageVector {
    if (_EquipmentBigFill == fill) _EquipmentBig?.let { return it }

    return ImageVector.Builder(
        name = "EquipmentBig",
        defaultWidth = 48.0.dp,
        defaultHeight = 48.0.dp,
        viewportWidth = 48.0f,
        viewportHeight = 48.0f
    ).apply {
        // All four subpaths share this one path and fill. The fillAlpha of 0.92 multiplies the
        // brush's own alpha, so a fully opaque brush renders at 92 percent opacity.
        path(
            fill = fill,
            fillAlpha = 0.92f
        ) {
            // This is a triangle with a rounded apex arcing between x 21.656 and 26.344 near y
            // 32.9. Its straight sides run down to a base at y 44.994 that spans x 15.12 to 32.88.
            moveTo(21.656F, 32.924F)
            curveTo(22.857F, 31.423F, 25.143F, 31.423F, 26.344F, 32.924F)
            lineTo(34.052F, 42.557F)
            curveTo(34.837F, 43.539F, 34.137F, 44.993F, 32.88F, 44.994F)
            horizontalLineTo(15.12F)
            curveTo(13.863F, 44.993F, 13.163F, 43.539F, 13.948F, 42.557F)
            lineTo(21.656F, 32.924F)
            close()
            // The frame is one contour that runs along the outer edge, turns at the rounded caps
            // near x 34.5 and 13.5, and comes back along the inner edge. That makes a band 4.799 -
            // 1.201 = 3.598 units wide. Its bottom edge stops at x 15.299 and 32.701, leaving the
            // opening where the triangle sits.
            moveTo(42.0F, 4.195F)
            curveTo(44.651F, 4.195F, 46.799F, 6.343F, 46.799F, 8.994F)
            verticalLineTo(32.994F)
            curveTo(46.799F, 35.645F, 44.651F, 37.793F, 42.0F, 37.793F)
            horizontalLineTo(34.5F)
            curveTo(33.506F, 37.793F, 32.701F, 36.988F, 32.701F, 35.994F)
            curveTo(32.701F, 35.0F, 33.506F, 34.195F, 34.5F, 34.195F)
            horizontalLineTo(42.0F)
            curveTo(42.663F, 34.195F, 43.201F, 33.657F, 43.201F, 32.994F)
            verticalLineTo(8.994F)
            curveTo(43.201F, 8.331F, 42.663F, 7.793F, 42.0F, 7.793F)
            horizontalLineTo(6.0F)
            curveTo(5.337F, 7.793F, 4.799F, 8.331F, 4.799F, 8.994F)
            verticalLineTo(32.994F)
            curveTo(4.799F, 33.657F, 5.337F, 34.195F, 6.0F, 34.195F)
            horizontalLineTo(13.5F)
            curveTo(14.494F, 34.195F, 15.299F, 35.0F, 15.299F, 35.994F)
            curveTo(15.299F, 36.988F, 14.494F, 37.793F, 13.5F, 37.793F)
            horizontalLineTo(6.0F)
            curveTo(3.349F, 37.793F, 1.201F, 35.645F, 1.201F, 32.994F)
            verticalLineTo(8.994F)
            curveTo(1.201F, 6.343F, 3.349F, 4.195F, 6.0F, 4.195F)
            horizontalLineTo(42.0F)
            close()
            // This is the smaller arc band, running from y 23.695 to 27.293 at its centre, with
            // rounded ends at both tips.
            moveTo(24.0F, 23.695F)
            curveTo(27.113F, 23.695F, 29.937F, 25.16F, 31.497F, 27.495F)
            curveTo(32.049F, 28.322F, 31.826F, 29.439F, 30.999F, 29.991F)
            curveTo(30.172F, 30.543F, 29.055F, 30.32F, 28.503F, 29.493F)
            curveTo(27.667F, 28.242F, 26.015F, 27.293F, 24.0F, 27.293F)
            curveTo(21.985F, 27.293F, 20.333F, 28.242F, 19.497F, 29.493F)
            curveTo(18.945F, 30.32F, 17.828F, 30.543F, 17.001F, 29.991F)
            curveTo(16.174F, 29.439F, 15.951F, 28.322F, 16.503F, 27.495F)
            curveTo(18.063F, 25.16F, 20.887F, 23.695F, 24.0F, 23.695F)
            close()
            // This larger arc band is also 3.598 units thick at its centre (16.195 to 19.793) and
            // spans from about x 10.6 to 37.4.
            moveTo(24.0F, 16.195F)
            curveTo(29.496F, 16.195F, 34.376F, 18.835F, 37.438F, 22.91F)
            curveTo(38.036F, 23.705F, 37.876F, 24.836F, 37.081F, 25.433F)
            curveTo(36.287F, 26.029F, 35.159F, 25.869F, 34.562F, 25.075F)
            curveTo(32.15F, 21.866F, 28.317F, 19.793F, 24.0F, 19.793F)
            curveTo(19.683F, 19.793F, 15.85F, 21.866F, 13.439F, 25.075F)
            curveTo(12.841F, 25.869F, 11.713F, 26.029F, 10.919F, 25.433F)
            curveTo(10.124F, 24.836F, 9.964F, 23.705F, 10.561F, 22.91F)
            curveTo(13.624F, 18.835F, 18.504F, 16.195F, 24.0F, 16.195F)
            close()
        }
    }.build().also { _EquipmentBig = it; _EquipmentBigFill = fill }
}

/**
 * Stays null until the first call, then the also block sets it on each build.
 */
private var _EquipmentBig: ImageVector? = null

private var _EquipmentBigFill: Brush? = null
