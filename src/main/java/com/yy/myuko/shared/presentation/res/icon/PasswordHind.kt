/*
 * Builds a 16-by-16 grey vector icon of an open eye with three short strokes rising from its top,
 * and exposes it as the `PasswordShow` extension property on `AppIcons`. A single filled path
 * holds four closed subpaths: the outer outline, the hole inside it, the pupil disc and the hole
 * in the pupil. Under the builder's default non-zero fill rule, the subpaths alternate clockwise
 * and counter-clockwise. That alternation is what turns them into two separate rings rather than
 * one solid blob.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

/**
 * The lazy delegate runs the builder on first access and returns that same `ImageVector` on every
 * later read. `LazyThreadSafetyMode.NONE` adds no synchronization, so the first read from several
 * threads at once is not guarded.
 */
val AppIcons.PasswordShow: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The viewport matches the 16dp default size, so one path unit equals one dp; for example, the
    // centre x of 8 lands at 8dp.
    ImageVector.Builder(
        name = "PasswordShow",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f
    ).apply {
        // Opaque grey fill with no stroke, so the stroke width and miter values have no visible
        // effect.
        path(
            fill = SolidColor(Color(0xFF999999)),
            stroke = null,
            strokeLineWidth = 0.0f,
            strokeLineMiter = 4.0f
        ) {
            // Clockwise outer subpath: the eye outline plus three strokes on top. The middle
            // stroke runs from y 0.9 to 3.22 at x 7.4–8.6, and the two side strokes are angled
            // outward with rounded tips.
            moveTo(8.004f, 0.9f)
            curveTo(8.335f, 0.901f, 8.604f, 1.169f, 8.604f, 1.5f)
            verticalLineTo(3.22f)
            curveTo(9.576f, 3.296f, 10.493f, 3.552f, 11.321f, 3.928f)
            lineTo(12.036f, 2.947f)
            curveTo(12.231f, 2.68f, 12.606f, 2.621f, 12.874f, 2.816f)
            curveTo(13.142f, 3.012f, 13.201f, 3.387f, 13.006f, 3.654f)
            lineTo(12.386f, 4.503f)
            curveTo(12.725f, 4.718f, 13.043f, 4.95f, 13.336f, 5.197f)
            curveTo(14.667f, 6.318f, 15.599f, 7.809f, 15.6f, 9.146f)
            curveTo(15.6f, 10.484f, 14.667f, 11.975f, 13.336f, 13.097f)
            curveTo(11.98f, 14.239f, 10.097f, 15.1f, 8.0f, 15.1f)
            curveTo(5.903f, 15.1f, 4.02f, 14.238f, 2.664f, 13.096f)
            curveTo(1.333f, 11.974f, 0.4f, 10.483f, 0.4f, 9.146f)
            curveTo(0.401f, 7.81f, 1.333f, 6.32f, 2.664f, 5.198f)
            curveTo(3.049f, 4.874f, 3.478f, 4.573f, 3.94f, 4.308f)
            lineTo(3.341f, 3.484f)
            curveTo(3.146f, 3.217f, 3.204f, 2.842f, 3.472f, 2.646f)
            curveTo(3.739f, 2.452f, 4.114f, 2.51f, 4.31f, 2.777f)
            lineTo(5.037f, 3.774f)
            curveTo(5.771f, 3.481f, 6.568f, 3.284f, 7.404f, 3.219f)
            verticalLineTo(1.5f)
            curveTo(7.404f, 1.169f, 7.673f, 0.9f, 8.004f, 0.9f)
            close()
            // Counter-clockwise inner edge of the eye. It cuts a hole that leaves a band about 1.2
            // units thick, because the outer left edge sits at x 0.4 and this one at 1.6.
            moveTo(8.004f, 4.395f)
            curveTo(8.001f, 4.395f, 7.998f, 4.394f, 7.995f, 4.394f)
            curveTo(6.228f, 4.395f, 4.613f, 5.125f, 3.437f, 6.116f)
            curveTo(2.235f, 7.129f, 1.6f, 8.315f, 1.6f, 9.146f)
            curveTo(1.6f, 9.978f, 2.234f, 11.165f, 3.437f, 12.178f)
            curveTo(4.614f, 13.17f, 6.231f, 13.899f, 8.0f, 13.899f)
            curveTo(9.769f, 13.899f, 11.386f, 13.17f, 12.564f, 12.179f)
            curveTo(13.766f, 11.166f, 14.4f, 9.98f, 14.4f, 9.146f)
            curveTo(14.4f, 8.313f, 13.765f, 7.128f, 12.564f, 6.115f)
            curveTo(11.388f, 5.126f, 9.775f, 4.396f, 8.01f, 4.394f)
            curveTo(8.008f, 4.394f, 8.006f, 4.395f, 8.004f, 4.395f)
            close()
            // Clockwise pupil disc centred near (8, 9.146), with a radius of about 2.93 (10.934 −
            // 8), so it fills again inside the hole.
            moveTo(8.0f, 6.253f)
            curveTo(9.61f, 6.253f, 10.934f, 7.539f, 10.934f, 9.146f)
            curveTo(10.934f, 10.754f, 9.61f, 12.041f, 8.0f, 12.041f)
            curveTo(6.39f, 12.041f, 5.067f, 10.754f, 5.067f, 9.146f)
            curveTo(5.067f, 7.539f, 6.39f, 6.253f, 8.0f, 6.253f)
            close()
            // Counter-clockwise hole in the pupil with a radius of about 1.73 (9.733 − 8), leaving
            // a pupil ring about 1.2 thick, the same as the outline.
            moveTo(8.0f, 7.452f)
            curveTo(7.033f, 7.452f, 6.267f, 8.221f, 6.267f, 9.146f)
            curveTo(6.267f, 10.073f, 7.033f, 10.841f, 8.0f, 10.841f)
            curveTo(8.967f, 10.841f, 9.733f, 10.072f, 9.733f, 9.146f)
            curveTo(9.733f, 8.221f, 8.967f, 7.452f, 8.0f, 7.452f)
            close()
        }
    }.build()
}
