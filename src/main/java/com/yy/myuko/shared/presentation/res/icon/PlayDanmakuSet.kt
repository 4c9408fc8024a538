/*
 * Builds a 22 by 22 dp white icon as one filled vector path and keeps it in a file-level cache, so
 * the builder runs only while that cache is null. The getter first checks cachedPlayDanmakuSet. If
 * it is empty, the getter builds the ImageVector, stores it and returns it. All seven subpaths
 * share one white fill and the default non-zero fill type, so a shape becomes a hole only through
 * its winding. Outlines drawn clockwise on screen add coverage, while the gear's center hole and
 * the three cut-outs in the right text part are drawn counter-clockwise to cancel it.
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

/**
 * Null until the first read of PlayDanmakuSet, then holds the built icon for later reads; nothing
 * in this file sets it back to null.
 */
private var cachedPlayDanmakuSet: ImageVector? = null

/**
 * 弹幕设置图标（22dp，白色单色）：边框内的文字与右下角的齿轮。
 *
 * 首次访问时构建并缓存，之后直接复用。
 */
val AppIcons.PlayDanmakuSet: ImageVector
    get() {
        // Once a value is stored, the builder and every path command below are skipped, and the
        // same ImageVector instance is returned.
        if (cachedPlayDanmakuSet != null) return cachedPlayDanmakuSet!!

        // The viewport equals the default size, so one path unit maps to one dp at that size;
        // drawing at 44 dp scales every coordinate by 2.
        val icon = ImageVector.Builder(
            name = "PlayDanmakuSet",
            defaultWidth = 22.dp, defaultHeight = 22.dp,
            viewportWidth = 22f, viewportHeight = 22f,
        ).apply {
            // A single path holds every shape, so all of them get white at full alpha; with stroke
            // null and width 0, only the fill is drawn.
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 1f,
                stroke = null,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType,
            ) {
                // 右下角齿轮外轮廓（六边形）
                moveTo(18.746f, 12.375f)
                // The gear outline is a hexagon with rounded vertices, with flat edges at y 12.375
                // and 22.0 and side points at x 11.864 and 21.823. It runs clockwise on screen
                // (right along the top, then down the right side), which the center hole below
                // must oppose.
                curveTo(19.227f, 12.375f, 19.67f, 12.639f, 19.909f, 13.067f)
                lineTo(21.823f, 16.505f)
                curveTo(22.059f, 16.928f, 22.059f, 17.447f, 21.823f, 17.87f)
                lineTo(19.909f, 21.308f)
                curveTo(19.67f, 21.736f, 19.227f, 22.0f, 18.746f, 22.0f)
                horizontalLineTo(14.941f)
                curveTo(14.461f, 22.0f, 14.017f, 21.736f, 13.778f, 21.308f)
                lineTo(11.864f, 17.87f)
                curveTo(11.629f, 17.448f, 11.629f, 16.927f, 11.864f, 16.505f)
                lineTo(13.778f, 13.067f)
                // The top-left vertex is rounded with several short curves instead of one; they
                // end at 14.939, 12.375, where the flat top edge back to the start begins.
                curveTo(13.875f, 12.893f, 14.008f, 12.748f, 14.161f, 12.635f)
                curveTo(14.186f, 12.616f, 14.211f, 12.599f, 14.237f, 12.583f)
                curveTo(14.255f, 12.572f, 14.273f, 12.559f, 14.291f, 12.549f)
                curveTo(14.331f, 12.526f, 14.371f, 12.506f, 14.413f, 12.487f)
                curveTo(14.425f, 12.482f, 14.437f, 12.478f, 14.449f, 12.473f)
                curveTo(14.486f, 12.458f, 14.523f, 12.444f, 14.561f, 12.433f)
                curveTo(14.575f, 12.428f, 14.588f, 12.424f, 14.602f, 12.42f)
                curveTo(14.652f, 12.407f, 14.702f, 12.397f, 14.753f, 12.39f)
                curveTo(14.76f, 12.389f, 14.768f, 12.388f, 14.775f, 12.387f)
                curveTo(14.83f, 12.38f, 14.884f, 12.375f, 14.939f, 12.375f)
                horizontalLineTo(18.746f)
                close()

                // 边框（右下角留出齿轮位置）
                moveTo(18.563f, 1.238f)
                // The border is one closed contour that walks the outer edge and then back along
                // the inner edge, so it fills a band about 1.649 wide (21.45 minus 19.801) rather
                // than a solid rectangle. The right arm stops near y 11.0 and the bottom arm near
                // x 11.0, leaving the lower-right corner open for the gear, which starts at x
                // 11.864 and y 12.375.
                curveTo(20.157f, 1.238f, 21.45f, 2.53f, 21.45f, 4.125f)
                verticalLineTo(10.176f)
                // A half-circle cap of radius about 0.825 (21.45 minus 20.625) closes the right
                // arm, crossing from the outer edge to the inner edge at x 19.801.
                curveTo(21.45f, 10.631f, 21.08f, 11.0f, 20.625f, 11.0f)
                curveTo(20.17f, 11.0f, 19.801f, 10.631f, 19.801f, 10.176f)
                verticalLineTo(4.125f)
                curveTo(19.801f, 3.442f, 19.246f, 2.888f, 18.563f, 2.888f)
                horizontalLineTo(3.438f)
                curveTo(2.754f, 2.888f, 2.2f, 3.442f, 2.2f, 4.125f)
                verticalLineTo(17.875f)
                curveTo(2.2f, 18.558f, 2.754f, 19.113f, 3.438f, 19.113f)
                horizontalLineTo(10.176f)
                // The same kind of cap ends the bottom arm at x 11.0, crossing from the inner edge
                // at y 19.113 to the outer edge at y 20.763.
                curveTo(10.631f, 19.113f, 11.0f, 19.482f, 11.0f, 19.938f)
                curveTo(11.0f, 20.393f, 10.631f, 20.763f, 10.176f, 20.763f)
                horizontalLineTo(3.438f)
                curveTo(1.843f, 20.763f, 0.551f, 19.469f, 0.551f, 17.875f)
                verticalLineTo(4.125f)
                curveTo(0.551f, 2.53f, 1.843f, 1.238f, 3.438f, 1.238f)
                horizontalLineTo(18.563f)
                close()

                // 齿轮中心孔
                moveTo(16.844f, 15.125f)
                // The center hole is a circle of radius about 2.063 around 16.844, 17.188, drawn
                // counter-clockwise (top, then left side first). Under the non-zero rule its
                // winding cancels the clockwise gear outline, so the disc stays unpainted; drawn
                // clockwise, it would be filled instead.
                curveTo(15.705f, 15.125f, 14.781f, 16.049f, 14.781f, 17.188f)
                curveTo(14.781f, 18.326f, 15.705f, 19.25f, 16.844f, 19.25f)
                curveTo(17.983f, 19.25f, 18.906f, 18.327f, 18.906f, 17.188f)
                curveTo(18.906f, 16.048f, 17.983f, 15.125f, 16.844f, 15.125f)
                close()

                // 文字左半部分
                moveTo(7.854f, 5.329f)
                // The left part of the text is one clockwise contour with no cut-outs, made of
                // straight runs joined by small rounded corners.
                curveTo(8.6f, 5.261f, 8.937f, 5.621f, 8.866f, 6.407f)
                verticalLineTo(8.769f)
                curveTo(8.831f, 9.316f, 8.511f, 9.59f, 7.906f, 9.59f)
                horizontalLineTo(6.52f)
                curveTo(6.413f, 9.59f, 6.359f, 9.642f, 6.359f, 9.744f)
                lineTo(6.307f, 10.977f)
                curveTo(6.307f, 11.079f, 6.36f, 11.13f, 6.466f, 11.13f)
                horizontalLineTo(7.693f)
                curveTo(8.475f, 11.062f, 8.831f, 11.405f, 8.76f, 12.157f)
                verticalLineTo(14.314f)
                curveTo(8.76f, 15.032f, 8.671f, 15.58f, 8.493f, 15.956f)
                curveTo(8.173f, 16.64f, 7.213f, 16.88f, 5.613f, 16.675f)
                curveTo(5.151f, 16.606f, 4.919f, 16.349f, 4.919f, 15.904f)
                curveTo(4.99f, 15.528f, 5.239f, 15.34f, 5.666f, 15.34f)
                curveTo(6.875f, 15.545f, 7.444f, 15.322f, 7.373f, 14.672f)
                verticalLineTo(12.619f)
                curveTo(7.373f, 12.517f, 7.319f, 12.465f, 7.213f, 12.465f)
                horizontalLineTo(5.826f)
                curveTo(5.079f, 12.568f, 4.76f, 12.174f, 4.866f, 11.284f)
                lineTo(4.973f, 9.025f)
                curveTo(4.973f, 8.478f, 5.311f, 8.204f, 5.986f, 8.204f)
                horizontalLineTo(7.267f)
                curveTo(7.373f, 8.204f, 7.427f, 8.152f, 7.427f, 8.05f)
                verticalLineTo(6.869f)
                curveTo(7.391f, 6.801f, 7.337f, 6.75f, 7.267f, 6.716f)
                horizontalLineTo(5.506f)
                curveTo(5.044f, 6.716f, 4.813f, 6.492f, 4.813f, 6.048f)
                curveTo(4.848f, 5.603f, 5.097f, 5.363f, 5.56f, 5.329f)
                horizontalLineTo(7.854f)
                close()

                // A separate small clockwise bar under the text. Its right end is slanted, from x
                // 11.94 at y 13.543 down to x 11.198 at y 14.878, which stays left of the gear's
                // upper-left edge (about x 13.59 and 13.06 at those heights).
                moveTo(11.198f, 14.878f)
                horizontalLineTo(9.613f)
                curveTo(9.187f, 14.878f, 8.974f, 14.655f, 8.974f, 14.21f)
                curveTo(8.974f, 13.8f, 9.187f, 13.577f, 9.613f, 13.543f)
                horizontalLineTo(11.94f)
                lineTo(11.198f, 14.878f)
                close()

                // 文字右半部分及其镂空
                moveTo(10.627f, 4.867f)
                // The outer contour of the right text part runs clockwise. Its lower-right edge
                // sits at y 11.0, and its lower-left corner reaches down only to y 12.933 at x
                // 12.28, which keeps it off the gear.
                curveTo(11.054f, 4.73f, 11.392f, 4.85f, 11.641f, 5.227f)
                curveTo(11.854f, 5.637f, 12.085f, 6.134f, 12.334f, 6.716f)
                horizontalLineTo(13.667f)
                curveTo(13.916f, 6.237f, 14.165f, 5.757f, 14.414f, 5.278f)
                curveTo(14.592f, 4.902f, 14.895f, 4.782f, 15.321f, 4.919f)
                curveTo(15.748f, 5.124f, 15.889f, 5.416f, 15.747f, 5.792f)
                curveTo(15.605f, 6.1f, 15.445f, 6.408f, 15.268f, 6.716f)
                horizontalLineTo(15.641f)
                curveTo(16.281f, 6.75f, 16.619f, 7.11f, 16.654f, 7.794f)
                verticalLineTo(11.0f)
                horizontalLineTo(15.214f)
                verticalLineTo(10.206f)
                horizontalLineTo(13.667f)
                verticalLineTo(11.322f)
                curveTo(13.267f, 11.538f, 12.924f, 11.853f, 12.672f, 12.242f)
                lineTo(12.577f, 12.399f)
                lineTo(12.28f, 12.933f)
                verticalLineTo(12.67f)
                horizontalLineTo(10.521f)
                curveTo(9.632f, 12.738f, 9.222f, 12.362f, 9.293f, 11.541f)
                verticalLineTo(7.794f)
                curveTo(9.257f, 7.075f, 9.596f, 6.716f, 10.307f, 6.716f)
                horizontalLineTo(10.733f)
                curveTo(10.627f, 6.511f, 10.484f, 6.202f, 10.307f, 5.792f)
                curveTo(10.093f, 5.416f, 10.2f, 5.107f, 10.627f, 4.867f)
                close()

                // This and the next two rectangles are cut-outs in the right text part. Each is
                // drawn counter-clockwise, so where it overlaps the clockwise outer contour the
                // winding sums to zero and the area is left unpainted.
                moveTo(10.733f, 11.336f)
                curveTo(10.734f, 11.438f, 10.787f, 11.489f, 10.894f, 11.489f)
                horizontalLineTo(12.28f)
                verticalLineTo(10.206f)
                horizontalLineTo(10.733f)
                verticalLineTo(11.336f)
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
                curveTo(15.178f, 7.982f, 15.125f, 7.931f, 15.054f, 7.896f)
                horizontalLineTo(13.667f)
                verticalLineTo(9.18f)
                close()
            }
        }.build()

        // Stored before returning, so the check at the top short-circuits every later read.
        cachedPlayDanmakuSet = icon
        return icon
    }
