/*
 * Builds, on each call, a 22 by 22 vector icon from three filled paths drawn in order: an open
 * rounded frame with glyph shapes inside it, then a round badge with a check mark in the
 * bottom-right corner, then the same badge again in badgeTint. The two parameters only choose fill
 * colors, and the geometry is fixed. Both badge paths share identical coordinates, so the
 * translucent second layer lies exactly over the opaque first and blends with it.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp

/**
 * 默认尺寸 **22.dp**，视口 22×22。
 * 未指定 `tint` 时为 **`Color.White`**。
 *
 * @param badgeTint 角标（圆内对勾）叠加填充，透明度 0.86。
 * @param tint 主体图形与角标底层填充。
 */
fun AppIcons.PlayDanmakuOpened(
    badgeTint: Color = Color(0xFF00D5FF),
    tint: Color = Color.White,
): ImageVector {
    // The default size equals the viewport, so one path unit is one dp at 22.dp. When the icon is
    // drawn at 44.dp, every coordinate is doubled.
    return ImageVector.Builder("PlayDanmakuOpened", Dp(22f), Dp(22f), 22f, 22f).apply {
        // Opaque tint fill with stroke set to null, so every visible edge comes from filled
        // outlines and the stroke width, cap, join and miter values draw nothing.
        path(fill = SolidColor(tint), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
            // The frame is one closed band 1.648 units thick, for example with the outer left edge
            // at x 0.551 and the inner at 2.199. The right side stops at y 11.0 and the bottom at
            // about x 11.0, each ended by a half-round cap of radius 0.824. This leaves the
            // bottom-right quadrant open for the badge circle, which spans 12.375 to 22.0 on both
            // axes.
            moveTo(18.563f, 1.238f)
            curveTo(20.157f, 1.238f, 21.449f, 2.53f, 21.449f, 4.125f)
            verticalLineTo(11.0f)
            curveTo(21.449f, 11.456f, 21.081f, 11.824f, 20.625f, 11.824f)
            curveTo(20.169f, 11.824f, 19.801f, 11.456f, 19.801f, 11.0f)
            verticalLineTo(4.125f)
            curveTo(19.801f, 3.442f, 19.246f, 2.887f, 18.563f, 2.887f)
            horizontalLineTo(3.438f)
            curveTo(2.754f, 2.887f, 2.199f, 3.442f, 2.199f, 4.125f)
            verticalLineTo(17.875f)
            curveTo(2.199f, 18.559f, 2.754f, 19.113f, 3.438f, 19.113f)
            horizontalLineTo(10.176f)
            curveTo(10.631f, 19.113f, 11.0f, 19.482f, 11.0f, 19.938f)
            curveTo(11.0f, 20.393f, 10.631f, 20.762f, 10.176f, 20.762f)
            horizontalLineTo(3.438f)
            curveTo(1.843f, 20.762f, 0.551f, 19.47f, 0.551f, 17.875f)
            verticalLineTo(4.125f)
            curveTo(0.551f, 2.53f, 1.843f, 1.238f, 3.438f, 1.238f)
            horizontalLineTo(18.563f)
            close()
            // The glyph shapes are separate closed subpaths inside the frame's inner area (x 2.199
            // to 19.801). This one ends in a curve that meets the badge circle at (13.785,
            // 13.785), so it stops at the badge edge instead of crossing into it.
            moveTo(16.548f, 13.543f)
            curveTo(16.903f, 13.577f, 17.116f, 13.8f, 17.188f, 14.21f)
            curveTo(17.152f, 14.655f, 16.956f, 14.878f, 16.601f, 14.878f)
            horizontalLineTo(13.667f)
            verticalLineTo(16.623f)
            curveTo(13.631f, 16.965f, 13.4f, 17.153f, 12.974f, 17.188f)
            curveTo(12.686f, 17.166f, 12.489f, 17.085f, 12.38f, 16.945f)
            curveTo(12.441f, 15.713f, 12.967f, 14.603f, 13.785f, 13.785f)
            curveTo(13.869f, 13.701f, 13.958f, 13.621f, 14.048f, 13.543f)
            horizontalLineTo(16.548f)
            close()
            moveTo(7.853f, 5.329f)
            curveTo(8.599f, 5.261f, 8.937f, 5.62f, 8.866f, 6.407f)
            verticalLineTo(8.769f)
            curveTo(8.831f, 9.316f, 8.511f, 9.59f, 7.906f, 9.59f)
            horizontalLineTo(6.52f)
            curveTo(6.413f, 9.59f, 6.359f, 9.641f, 6.359f, 9.744f)
            lineTo(6.306f, 10.976f)
            curveTo(6.306f, 11.078f, 6.359f, 11.13f, 6.466f, 11.13f)
            horizontalLineTo(7.693f)
            curveTo(8.475f, 11.062f, 8.831f, 11.404f, 8.76f, 12.156f)
            verticalLineTo(14.313f)
            curveTo(8.76f, 15.031f, 8.671f, 15.579f, 8.493f, 15.955f)
            curveTo(8.173f, 16.639f, 7.213f, 16.879f, 5.612f, 16.674f)
            curveTo(5.15f, 16.605f, 4.919f, 16.349f, 4.919f, 15.904f)
            curveTo(4.99f, 15.528f, 5.239f, 15.34f, 5.666f, 15.34f)
            curveTo(6.875f, 15.545f, 7.444f, 15.322f, 7.373f, 14.672f)
            verticalLineTo(12.619f)
            curveTo(7.373f, 12.517f, 7.32f, 12.465f, 7.213f, 12.465f)
            horizontalLineTo(5.826f)
            curveTo(5.079f, 12.568f, 4.76f, 12.174f, 4.866f, 11.284f)
            lineTo(4.973f, 9.025f)
            curveTo(4.973f, 8.478f, 5.311f, 8.204f, 5.986f, 8.204f)
            horizontalLineTo(7.267f)
            curveTo(7.373f, 8.204f, 7.426f, 8.152f, 7.426f, 8.05f)
            verticalLineTo(6.869f)
            curveTo(7.39f, 6.801f, 7.338f, 6.749f, 7.267f, 6.715f)
            horizontalLineTo(5.506f)
            curveTo(5.044f, 6.715f, 4.813f, 6.493f, 4.813f, 6.048f)
            curveTo(4.848f, 5.603f, 5.097f, 5.363f, 5.56f, 5.329f)
            horizontalLineTo(7.853f)
            close()
            // Its right end rises along a curve toward the badge rather than running straight,
            // matching the trimmed piece above.
            moveTo(12.189f, 13.543f)
            curveTo(11.89f, 13.953f, 11.641f, 14.4f, 11.448f, 14.878f)
            horizontalLineTo(9.613f)
            curveTo(9.187f, 14.878f, 8.973f, 14.655f, 8.973f, 14.21f)
            curveTo(8.973f, 13.799f, 9.187f, 13.577f, 9.613f, 13.543f)
            horizontalLineTo(12.189f)
            close()
            // This is the largest glyph outline, traced clockwise on screen. The windows cut into
            // it below depend on that direction.
            moveTo(10.627f, 4.867f)
            curveTo(11.053f, 4.73f, 11.391f, 4.85f, 11.64f, 5.227f)
            curveTo(11.853f, 5.637f, 12.085f, 6.133f, 12.334f, 6.715f)
            horizontalLineTo(13.667f)
            curveTo(13.916f, 6.236f, 14.165f, 5.757f, 14.414f, 5.278f)
            curveTo(14.592f, 4.902f, 14.894f, 4.782f, 15.32f, 4.919f)
            curveTo(15.747f, 5.124f, 15.889f, 5.415f, 15.747f, 5.791f)
            curveTo(15.605f, 6.099f, 15.445f, 6.407f, 15.268f, 6.715f)
            horizontalLineTo(15.641f)
            curveTo(16.281f, 6.749f, 16.619f, 7.109f, 16.654f, 7.793f)
            verticalLineTo(11.024f)
            // This curve and the one into (12.813, 12.813) follow an arc about 6.19 units from the
            // badge centre (17.188, 17.188). For example, (12.813, 12.813) is 4.375 × √2 ≈ 6.19
            // away, which keeps a gap around the badge.
            curveTo(16.155f, 11.067f, 15.672f, 11.169f, 15.214f, 11.323f)
            verticalLineTo(10.206f)
            horizontalLineTo(13.667f)
            verticalLineTo(11.489f)
            horizontalLineTo(14.774f)
            curveTo(14.036f, 11.803f, 13.37f, 12.255f, 12.813f, 12.813f)
            curveTo(12.622f, 13.003f, 12.445f, 13.208f, 12.28f, 13.422f)
            verticalLineTo(12.67f)
            horizontalLineTo(10.519f)
            curveTo(9.631f, 12.738f, 9.222f, 12.362f, 9.293f, 11.541f)
            verticalLineTo(7.793f)
            curveTo(9.258f, 7.075f, 9.596f, 6.715f, 10.307f, 6.715f)
            horizontalLineTo(10.733f)
            curveTo(10.627f, 6.51f, 10.484f, 6.201f, 10.307f, 5.791f)
            curveTo(10.093f, 5.415f, 10.2f, 5.107f, 10.627f, 4.867f)
            close()
            // A small sliver whose end points both lie about 4.81 units from the badge centre, on
            // the badge circle itself.
            moveTo(16.417f, 12.436f)
            curveTo(16.228f, 12.615f, 15.928f, 12.695f, 15.514f, 12.674f)
            curveTo(15.803f, 12.567f, 16.105f, 12.487f, 16.417f, 12.436f)
            close()
            // This rectangle and the next two are wound opposite to the enclosing outline. Under
            // the default non-zero fill rule they stay unfilled as windows, and reversing any of
            // them would fill it solid.
            moveTo(10.733f, 11.335f)
            curveTo(10.733f, 11.438f, 10.787f, 11.489f, 10.894f, 11.489f)
            horizontalLineTo(12.28f)
            verticalLineTo(10.206f)
            horizontalLineTo(10.733f)
            verticalLineTo(11.335f)
            close()
            moveTo(10.894f, 7.896f)
            curveTo(10.787f, 7.896f, 10.733f, 7.947f, 10.733f, 8.05f)
            verticalLineTo(9.18f)
            horizontalLineTo(12.28f)
            verticalLineTo(7.896f)
            horizontalLineTo(10.894f)
            close()
            moveTo(13.667f, 9.18f)
            horizontalLineTo(15.214f)
            verticalLineTo(8.05f)
            curveTo(15.178f, 7.981f, 15.125f, 7.93f, 15.054f, 7.896f)
            horizontalLineTo(13.667f)
            verticalLineTo(9.18f)
            close()
        }
        // Opaque underlay disc in tint. Without it, the 0.86 badge layer would let 14% of whatever
        // lies behind the icon show through. With it, the badge area is fully covered wherever
        // tint itself is opaque.
        path(fill = SolidColor(tint), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
            // A circle of radius 4.812 centred at (17.188, 17.188), built from eight cubic
            // segments that each span 45 degrees. It touches the viewport's right and bottom edges
            // at 22.0.
            moveTo(17.188f, 12.375f)
            curveTo(18.516f, 12.375f, 19.719f, 12.914f, 20.59f, 13.785f)
            curveTo(21.461f, 14.656f, 22.0f, 15.859f, 22.0f, 17.188f)
            curveTo(22.0f, 18.516f, 21.461f, 19.719f, 20.59f, 20.59f)
            curveTo(19.719f, 21.461f, 18.516f, 22.0f, 17.188f, 22.0f)
            curveTo(15.859f, 22.0f, 14.656f, 21.461f, 13.785f, 20.59f)
            curveTo(12.914f, 19.719f, 12.375f, 18.516f, 12.375f, 17.188f)
            curveTo(12.375f, 15.859f, 12.914f, 14.656f, 13.785f, 13.785f)
            curveTo(14.656f, 12.914f, 15.859f, 12.375f, 17.188f, 12.375f)
            close()
            // The check mark is traced counter-clockwise on screen, opposite to the clockwise
            // circle. It is therefore left unfilled, and the background shows through it in both
            // badge layers.
            moveTo(19.878f, 15.261f)
            curveTo(19.612f, 14.99f, 19.177f, 14.987f, 18.906f, 15.253f)
            lineTo(16.454f, 17.666f)
            lineTo(15.47f, 16.696f)
            curveTo(15.2f, 16.43f, 14.764f, 16.434f, 14.498f, 16.704f)
            curveTo(14.232f, 16.975f, 14.235f, 17.41f, 14.506f, 17.676f)
            lineTo(15.972f, 19.12f)
            curveTo(16.24f, 19.383f, 16.669f, 19.383f, 16.936f, 19.12f)
            lineTo(19.87f, 16.233f)
            curveTo(20.14f, 15.967f, 20.144f, 15.531f, 19.878f, 15.261f)
            close()
        }
        // This layer must follow the underlay so it paints on top. With source-over blending and
        // an opaque tint, each channel becomes 0.86 × badgeTint + 0.14 × tint. With the defaults,
        // red is 0.14 × 255 ≈ 36, green is 0.86 × 213 + 0.14 × 255 ≈ 219, and blue stays 255.
        path(fill = SolidColor(badgeTint), fillAlpha = 0.86f, stroke = null, strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
            // Uses the same coordinates as the underlay. Editing one badge path without the other
            // would misalign the layers and expose a fringe of tint around the edge or the check.
            moveTo(17.188f, 12.375f)
            curveTo(18.516f, 12.375f, 19.719f, 12.914f, 20.59f, 13.785f)
            curveTo(21.461f, 14.656f, 22.0f, 15.859f, 22.0f, 17.188f)
            curveTo(22.0f, 18.516f, 21.461f, 19.719f, 20.59f, 20.59f)
            curveTo(19.719f, 21.461f, 18.516f, 22.0f, 17.188f, 22.0f)
            curveTo(15.859f, 22.0f, 14.656f, 21.461f, 13.785f, 20.59f)
            curveTo(12.914f, 19.719f, 12.375f, 18.516f, 12.375f, 17.188f)
            curveTo(12.375f, 15.859f, 12.914f, 14.656f, 13.785f, 13.785f)
            curveTo(14.656f, 12.914f, 15.859f, 12.375f, 17.188f, 12.375f)
            close()
            // The same counter-clockwise check, so the hole stays aligned with the one in the
            // underlay.
            moveTo(19.878f, 15.261f)
            curveTo(19.612f, 14.99f, 19.177f, 14.987f, 18.906f, 15.253f)
            lineTo(16.454f, 17.666f)
            lineTo(15.47f, 16.696f)
            curveTo(15.2f, 16.43f, 14.764f, 16.434f, 14.498f, 16.704f)
            curveTo(14.232f, 16.975f, 14.235f, 17.41f, 14.506f, 17.676f)
            lineTo(15.972f, 19.12f)
            curveTo(16.24f, 19.383f, 16.669f, 19.383f, 16.936f, 19.12f)
            lineTo(19.87f, 16.233f)
            curveTo(20.14f, 15.967f, 20.144f, 15.531f, 19.878f, 15.261f)
            close()
        }
    }.build()
}
