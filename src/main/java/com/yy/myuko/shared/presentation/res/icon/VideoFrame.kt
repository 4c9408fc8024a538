/*
 * Supplies a 66 by 77 dp vector whose single path is painted at half opacity with a vertical
 * two-color gradient, inside a tilted clip region. The composable caches the built ImageVector
 * with remember, keyed on both colors. The builder reruns only when a caller passes a different
 * start or end color, and each call site keeps its own instance. The path holds four subpaths: a
 * tilted rounded outline with two prongs on top, its inner outline, and a triangle outline with
 * its own inner cutout. The inner ones are wound opposite to the outer ones, so the nonzero rule
 * hollows them out.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * This must be called during composition because it uses remember. Color is a value class, so
 * recomposing with an equal pair of colors matches the keys and reuses the stored vector.
 */
@Composable
fun AppIcons.rememberVideoFrame(startColor: Color, endColor: Color): ImageVector =
    remember(startColor, endColor) {
        ImageVector.Builder(
            name = "VideoFrame",
            defaultWidth = 66.0.dp,
            defaultHeight = 77.0.dp,
            viewportWidth = 66.0f,
            viewportHeight = 77.0f
        ).apply {
            // The clip is a quadrilateral built from relative lines. From (0, 4.787) its corners
            // land at (71.984, -12.903), (89.674, 59.081) and (17.69, 76.771), which gives a
            // tilted square. Only path parts that fall inside it are drawn.
            group(
                clipPathData = PathBuilder()
                    .moveTo(0.0f, 4.787f)
                    .lineToRelative(71.984f, -17.69f)
                    .lineToRelative(17.69f, 71.984f)
                    .lineToRelative(-71.984f, 17.69f)
                    .close()
                    .nodes,
                translationX = 0.0f,
                translationY = 0.0f,
            ) {
                // The gradient runs top to bottom in viewport units, with startColor at y 0 and
                // endColor at y 77; each point is colored by its y. fillAlpha 0.5 then halves the
                // opacity of the whole fill.
                path(
                    fill = Brush.linearGradient(
                        0.0f to startColor,
                        1.0f to endColor,
                        start = Offset(0f, 0f),
                        end = Offset(0f, 77.0f)
                    ),
                    fillAlpha = 0.5f,
                    stroke = null,
                    strokeAlpha = 0.5f,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType
                ) {
                    // The outer outline is traced clockwise on screen. Besides the rounded body,
                    // which spans roughly x 12.2 to 76.2, it rises into one prong peaking near
                    // (37.9, 0.6) and a second arm reaching out to about (66.9, 9.1).
                    moveTo(37.931f, 0.622f)
                    curveTo(38.219f, 0.672f, 38.494f, 0.777f, 38.742f, 0.933f)
                    curveTo(38.989f, 1.088f, 39.203f, 1.292f, 39.371f, 1.531f)
                    lineTo(46.061f, 10.988f)
                    lineTo(53.659f, 12.604f)
                    lineTo(63.617f, 6.684f)
                    curveTo(64.124f, 6.383f, 64.73f, 6.296f, 65.302f, 6.441f)
                    curveTo(65.873f, 6.587f, 66.364f, 6.954f, 66.665f, 7.461f)
                    curveTo(66.965f, 7.968f, 67.052f, 8.574f, 66.906f, 9.146f)
                    curveTo(66.761f, 9.717f, 66.395f, 10.207f, 65.889f, 10.509f)
                    lineTo(60.068f, 13.966f)
                    lineTo(66.847f, 15.407f)
                    curveTo(73.387f, 16.797f, 77.578f, 23.25f, 76.188f, 29.79f)
                    lineTo(71.212f, 53.199f)
                    curveTo(69.822f, 59.739f, 63.369f, 63.93f, 56.829f, 62.539f)
                    lineTo(21.544f, 55.039f)
                    curveTo(15.004f, 53.649f, 10.813f, 47.196f, 12.203f, 40.656f)
                    lineTo(17.179f, 17.247f)
                    curveTo(18.569f, 10.708f, 25.023f, 6.517f, 31.562f, 7.907f)
                    lineTo(39.651f, 9.626f)
                    lineTo(35.74f, 4.1f)
                    curveTo(35.571f, 3.862f, 35.451f, 3.593f, 35.386f, 3.308f)
                    curveTo(35.321f, 3.024f, 35.313f, 2.729f, 35.362f, 2.441f)
                    curveTo(35.411f, 2.153f, 35.517f, 1.877f, 35.673f, 1.63f)
                    curveTo(35.829f, 1.383f, 36.032f, 1.169f, 36.27f, 1.0f)
                    curveTo(36.508f, 0.831f, 36.778f, 0.711f, 37.063f, 0.646f)
                    curveTo(37.348f, 0.581f, 37.643f, 0.573f, 37.931f, 0.622f)
                    close()
                    // This inner outline of the body is wound counter-clockwise, so it is
                    // subtracted and the body becomes a band. At the lower left, for example, the
                    // outer point (12.203, 40.656) sits beside the inner point (16.555, 41.581).
                    moveTo(30.638f, 12.258f)
                    curveTo(26.498f, 11.378f, 22.411f, 14.029f, 21.53f, 18.172f)
                    lineTo(16.555f, 41.581f)
                    curveTo(15.675f, 45.721f, 18.325f, 49.808f, 22.469f, 50.689f)
                    lineTo(57.754f, 58.189f)
                    curveTo(61.894f, 59.069f, 65.981f, 56.418f, 66.862f, 52.274f)
                    lineTo(71.838f, 28.865f)
                    curveTo(72.718f, 24.726f, 70.066f, 20.639f, 65.923f, 19.758f)
                    lineTo(30.638f, 12.258f)
                    close()
                    // Triangle outline with rounded corners, spanning about x 34.3 to 56.5 and y
                    // 21.8 to 45.3. It is traced clockwise, so it adds solid fill back inside the
                    // hollow body.
                    moveTo(40.395f, 22.278f)
                    curveTo(42.015f, 21.766f, 43.726f, 22.149f, 44.973f, 23.304f)
                    lineTo(55.088f, 32.687f)
                    curveTo(56.304f, 33.813f, 56.823f, 35.455f, 56.479f, 37.075f)
                    curveTo(56.134f, 38.696f, 54.992f, 39.984f, 53.424f, 40.518f)
                    lineTo(40.367f, 44.976f)
                    curveTo(39.546f, 45.256f, 38.695f, 45.303f, 37.89f, 45.132f)
                    curveTo(37.118f, 44.967f, 36.388f, 44.604f, 35.766f, 44.051f)
                    curveTo(34.494f, 42.924f, 33.946f, 41.258f, 34.3f, 39.594f)
                    lineTo(37.242f, 25.753f)
                    curveTo(37.595f, 24.089f, 38.774f, 22.79f, 40.395f, 22.278f)
                    close()
                    // This smaller triangle winds the opposite way, so it is cut out and the shape
                    // above shows only as an outline.
                    moveTo(41.852f, 26.509f)
                    curveTo(41.823f, 26.503f, 41.785f, 26.502f, 41.739f, 26.519f)
                    curveTo(41.621f, 26.559f, 41.604f, 26.639f, 41.596f, 26.678f)
                    lineTo(38.654f, 40.52f)
                    curveTo(38.645f, 40.56f, 38.628f, 40.643f, 38.72f, 40.723f)
                    curveTo(38.812f, 40.807f, 38.895f, 40.779f, 38.932f, 40.764f)
                    lineTo(51.989f, 36.306f)
                    curveTo(52.022f, 36.295f, 52.103f, 36.266f, 52.129f, 36.147f)
                    curveTo(52.154f, 36.027f, 52.091f, 35.968f, 52.066f, 35.944f)
                    lineTo(41.946f, 26.563f)
                    curveTo(41.931f, 26.549f, 41.899f, 26.519f, 41.852f, 26.509f)
                    close()
                }
            }
        }.build()
    }
