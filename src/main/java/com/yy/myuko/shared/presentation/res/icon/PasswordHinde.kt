/*
 * Builds a 16-by-16 grey vector icon of a closed eye: a downward-curving lid with four strokes
 * hanging from it, exposed as the `PasswordHind` extension property on `AppIcons`. It uses the
 * same grey, size and lazy one-time construction as `PasswordShow`, so the two can be swapped in
 * the same slot. The whole shape is a single closed subpath with no holes, so winding direction
 * does not matter here.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

const val zeroValue = 0

/**
 * Built on first access and cached by the lazy delegate; `LazyThreadSafetyMode.NONE` means that
 * first build is not synchronized across threads.
 */
val AppIcons.PasswordHind: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "PasswordHind",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f
    ).apply {
        // Same opaque grey as `PasswordShow`, filled with no stroke.
        path(
            fill = SolidColor(Color(0xFF999999)),
            stroke = null,
            strokeLineWidth = 0.0f,
            strokeLineMiter = 4.0f
        ) {
            // The outline starts at the right tip of the lid and runs clockwise. It goes along the
            // lid's upper edge, down and around each stroke in turn from right to left, and back
            // along the lower edge.
            moveTo(14.092f, 4.73f)
            curveTo(14.241f, 4.435f, 14.602f, 4.315f, 14.898f, 4.464f)
            curveTo(15.194f, 4.613f, 15.313f, 4.974f, 15.165f, 5.27f)
            curveTo(14.889f, 5.818f, 14.479f, 6.311f, 13.977f, 6.737f)
            curveTo(13.883f, 6.818f, 13.784f, 6.895f, 13.682f, 6.971f)
            // Right outer stroke: it slants down to about (15.4, 9.6), and its left counterpart
            // mirrors it at x 0.6.
            lineTo(15.432f, 8.783f)
            curveTo(15.662f, 9.022f, 15.655f, 9.402f, 15.417f, 9.632f)
            curveTo(15.178f, 9.862f, 14.799f, 9.855f, 14.569f, 9.617f)
            lineTo(12.635f, 7.615f)
            curveTo(12.004f, 7.936f, 11.295f, 8.192f, 10.533f, 8.368f)
            // Right inner stroke: it drops to about y 11.58, lower than the outer ones, and the
            // left inner stroke mirrors it around x 8.
            lineTo(11.175f, 10.85f)
            curveTo(11.258f, 11.17f, 11.065f, 11.498f, 10.745f, 11.581f)
            curveTo(10.424f, 11.664f, 10.096f, 11.471f, 10.013f, 11.15f)
            lineTo(9.346f, 8.573f)
            curveTo(8.908f, 8.625f, 8.457f, 8.652f, 7.999f, 8.652f)
            curveTo(7.536f, 8.652f, 7.082f, 8.624f, 6.64f, 8.572f)
            lineTo(5.974f, 11.15f)
            curveTo(5.891f, 11.471f, 5.563f, 11.664f, 5.243f, 11.581f)
            curveTo(4.922f, 11.498f, 4.729f, 11.17f, 4.812f, 10.85f)
            lineTo(5.454f, 8.366f)
            curveTo(4.696f, 8.19f, 3.991f, 7.935f, 3.363f, 7.616f)
            lineTo(1.432f, 9.617f)
            curveTo(1.202f, 9.855f, 0.822f, 9.862f, 0.583f, 9.632f)
            curveTo(0.345f, 9.402f, 0.339f, 9.022f, 0.569f, 8.783f)
            lineTo(2.316f, 6.973f)
            curveTo(2.214f, 6.896f, 2.115f, 6.818f, 2.02f, 6.737f)
            curveTo(1.518f, 6.311f, 1.108f, 5.819f, 0.833f, 5.27f)
            curveTo(0.684f, 4.973f, 0.803f, 4.613f, 1.099f, 4.464f)
            curveTo(1.395f, 4.315f, 1.756f, 4.435f, 1.905f, 4.73f)
            // The lid's lower edge bottoms out at y 7.452 under the centre. The upper edge there
            // is at 8.652, so the lid is 1.2 units thick, the same as the eye outline in
            // `PasswordShow`.
            curveTo(2.096f, 5.112f, 2.395f, 5.482f, 2.796f, 5.822f)
            curveTo(3.931f, 6.785f, 5.815f, 7.452f, 7.999f, 7.452f)
            curveTo(10.182f, 7.452f, 12.067f, 6.785f, 13.201f, 5.822f)
            curveTo(13.602f, 5.482f, 13.901f, 5.111f, 14.092f, 4.73f)
            close()
        }
    }.build()
}
