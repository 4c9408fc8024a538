/*
 * Builds a 22 by 22 dp vector glyph in one fixed color on the first read of AppIcons.PlaySend and
 * caches it in a private file-level variable for all later reads. A single path holds three
 * subpaths: an outer shape, a counter-wound inner shape that the default nonzero rule turns into a
 * hole, and a short rounded stroke inside that hole.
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

public val AppIcons.PlaySend: ImageVector
    get() {
        // Only a read that finds the cache null builds the vector; any other read returns the
        // stored instance.
        if (_PlaySend != null) {
            return _PlaySend!!
        }
        _PlaySend = Builder(name = "PlaySend", defaultWidth = 22.0.dp, defaultHeight = 22.0.dp,
                viewportWidth = 22.0f, viewportHeight = 22.0f).apply {
            // Color(Long) reads the literal as ARGB, so the leading FF gives full alpha.
            path(fill = SolidColor(Color(0xFF00D5FF)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Outer shape with tips near 20.818, 0.056, then 19.294, 21.099, then 0.457,
                // 10.057, wound clockwise on screen.
                moveTo(20.818f, 0.056f)
                curveTo(21.458f, -0.199f, 22.096f, 0.45f, 21.988f, 1.246f)
                lineTo(19.294f, 21.099f)
                lineTo(19.27f, 21.226f)
                curveTo(19.199f, 21.517f, 19.029f, 21.761f, 18.798f, 21.894f)
                lineTo(18.695f, 21.944f)
                curveTo(18.49f, 22.027f, 18.265f, 22.017f, 18.064f, 21.918f)
                lineTo(17.966f, 21.862f)
                lineTo(10.796f, 17.028f)
                lineTo(7.537f, 18.694f)
                curveTo(7.303f, 18.813f, 7.04f, 18.809f, 6.812f, 18.685f)
                lineTo(6.717f, 18.624f)
                curveTo(6.5f, 18.466f, 6.35f, 18.207f, 6.302f, 17.913f)
                lineTo(6.288f, 17.784f)
                lineTo(6.286f, 17.706f)
                lineTo(6.291f, 13.99f)
                lineTo(0.457f, 10.057f)
                curveTo(-0.158f, 9.642f, -0.136f, 8.615f, 0.426f, 8.208f)
                lineTo(0.545f, 8.136f)
                lineTo(0.615f, 8.105f)
                lineTo(20.818f, 0.056f)
                close()
                // Passing 2.205, 9.245, then 17.809, 19.765, then 20.209, 2.074, this shape winds
                // counterclockwise, cancelling the outer fill to zero and leaving a border about
                // 1.3 to 1.8 units wide.
                moveTo(2.205f, 9.245f)
                lineTo(7.213f, 12.622f)
                lineTo(7.943f, 13.113f)
                lineTo(7.941f, 13.993f)
                lineTo(7.937f, 16.635f)
                lineTo(10.044f, 15.559f)
                lineTo(10.911f, 15.114f)
                lineTo(11.718f, 15.659f)
                lineTo(17.809f, 19.765f)
                lineTo(20.209f, 2.074f)
                lineTo(2.205f, 9.245f)
                close()
                // Capsule from about 16.6, 6.7 down to 11.1, 11.8 inside the hole; it winds
                // clockwise, raising the count from 0 back to 1, so it is painted.
                moveTo(16.01f, 6.138f)
                curveTo(16.343f, 5.827f, 16.864f, 5.844f, 17.176f, 6.177f)
                curveTo(17.487f, 6.509f, 17.469f, 7.032f, 17.136f, 7.344f)
                lineTo(11.729f, 12.402f)
                curveTo(11.396f, 12.713f, 10.873f, 12.695f, 10.562f, 12.363f)
                curveTo(10.251f, 12.03f, 10.269f, 11.507f, 10.601f, 11.196f)
                lineTo(16.01f, 6.138f)
                close()
            }
        }
        .build()
        return _PlaySend!!
    }

/**
 * Stays null until the getter first runs.
 */
private var _PlaySend: ImageVector? = null
