/*
 * Builds a white 16 dp loudspeaker icon with two sound-wave arcs as a Compose ImageVector, caching
 * it in a private nullable property on first read. The whole icon is one filled path of four
 * closed subpaths: the speaker's outer edge, the outer wave, the speaker's inner edge and the
 * inner wave. Later reads of the getter return the stored instance without rebuilding.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val PlayVolume: ImageVector
    get() {
        // This is the cache hit. The backing property is a mutable top-level var that cannot be
        // smart-cast, hence the assertion.
        if (_PlayVolume != null) {
            return _PlayVolume!!
        }
        // The builder name labels the vector itself. A 16-unit viewport at 16 dp gives one dp per
        // path unit.
        _PlayVolume = ImageVector.Builder(
            name = "PlayVoice",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // Outer edge of the speaker, traced clockwise on screen from the top: down the
                // edge at x 8.6, along the flared cone, round the box at x 0.4 between y 4.154 and
                // 11.792, and back up to the start.
                moveTo(8.0f, 0.9f)
                curveTo(8.331f, 0.9f, 8.6f, 1.169f, 8.6f, 1.5f)
                verticalLineTo(14.5f)
                curveTo(8.6f, 14.831f, 8.331f, 15.1f, 8.0f, 15.1f)
                curveTo(6.512f, 15.1f, 5.293f, 14.108f, 4.505f, 13.252f)
                curveTo(4.098f, 12.81f, 3.775f, 12.372f, 3.555f, 12.044f)
                curveTo(3.492f, 11.951f, 3.44f, 11.865f, 3.394f, 11.792f)
                horizontalLineTo(1.7f)
                curveTo(0.965f, 11.792f, 0.4f, 11.182f, 0.4f, 10.47f)
                verticalLineTo(5.477f)
                curveTo(0.4f, 4.764f, 0.965f, 4.154f, 1.7f, 4.154f)
                horizontalLineTo(3.396f)
                curveTo(3.443f, 4.082f, 3.495f, 3.997f, 3.558f, 3.906f)
                curveTo(3.779f, 3.584f, 4.101f, 3.151f, 4.508f, 2.717f)
                curveTo(5.297f, 1.873f, 6.516f, 0.9f, 8.0f, 0.9f)
                close()
                // Outer wave: a band 1.2 wide, from x 14.4 to 15.6 at its widest, with rounded
                // ends near (11.593, 1.654) and (11.504, 14.338). It touches no other subpath, so
                // it fills on its own.
                moveTo(11.593f, 1.654f)
                curveTo(11.784f, 1.384f, 12.159f, 1.319f, 12.43f, 1.51f)
                curveTo(14.35f, 2.866f, 15.599f, 5.267f, 15.6f, 7.971f)
                curveTo(15.6f, 10.717f, 14.31f, 13.152f, 12.338f, 14.496f)
                curveTo(12.064f, 14.683f, 11.691f, 14.612f, 11.504f, 14.338f)
                curveTo(11.317f, 14.064f, 11.388f, 13.691f, 11.662f, 13.504f)
                curveTo(13.283f, 12.399f, 14.4f, 10.35f, 14.4f, 7.971f)
                curveTo(14.4f, 5.629f, 13.318f, 3.606f, 11.737f, 2.49f)
                curveTo(11.467f, 2.299f, 11.402f, 1.925f, 11.593f, 1.654f)
                close()
                // Inner edge of the speaker, traced counter-clockwise from (7.4, 2.183). Under the
                // default non-zero fill type the opposite windings cancel, leaving only the wall
                // between the two edges filled, 1.2 units thick: 1.6 minus 0.4 on the left and 8.6
                // minus 7.4 on the right.
                moveTo(7.4f, 2.183f)
                curveTo(6.658f, 2.381f, 5.963f, 2.918f, 5.384f, 3.537f)
                curveTo(5.029f, 3.916f, 4.744f, 4.297f, 4.547f, 4.585f)
                curveTo(4.449f, 4.728f, 4.374f, 4.846f, 4.324f, 4.928f)
                curveTo(4.299f, 4.968f, 4.28f, 5.0f, 4.269f, 5.021f)
                curveTo(4.263f, 5.03f, 4.258f, 5.037f, 4.256f, 5.042f)
                curveTo(4.255f, 5.044f, 4.253f, 5.046f, 4.253f, 5.047f)
                lineTo(4.209f, 5.114f)
                curveTo(4.097f, 5.264f, 3.92f, 5.354f, 3.729f, 5.354f)
                horizontalLineTo(1.7f)
                curveTo(1.663f, 5.354f, 1.6f, 5.391f, 1.6f, 5.477f)
                verticalLineTo(10.47f)
                curveTo(1.6f, 10.555f, 1.663f, 10.592f, 1.7f, 10.592f)
                horizontalLineTo(3.729f)
                lineTo(3.811f, 10.598f)
                curveTo(3.997f, 10.623f, 4.163f, 10.735f, 4.255f, 10.902f)
                curveTo(4.255f, 10.903f, 4.257f, 10.905f, 4.258f, 10.907f)
                curveTo(4.26f, 10.912f, 4.265f, 10.919f, 4.271f, 10.93f)
                curveTo(4.282f, 10.95f, 4.301f, 10.983f, 4.326f, 11.024f)
                curveTo(4.376f, 11.107f, 4.452f, 11.227f, 4.55f, 11.373f)
                curveTo(4.747f, 11.666f, 5.033f, 12.054f, 5.388f, 12.439f)
                curveTo(5.968f, 13.069f, 6.661f, 13.614f, 7.4f, 13.815f)
                verticalLineTo(2.183f)
                close()
                // Inner wave: the same kind of band, from x 11.4 to 12.6 where it crosses y 8,
                // with rounded ends at (10.614, 4.541) and (10.614, 11.459).
                moveTo(10.614f, 4.541f)
                curveTo(10.868f, 4.328f, 11.246f, 4.361f, 11.459f, 4.614f)
                curveTo(11.642f, 4.832f, 11.806f, 5.072f, 11.947f, 5.331f)
                curveTo(12.362f, 6.089f, 12.6f, 7.013f, 12.6f, 8.0f)
                curveTo(12.6f, 8.978f, 12.366f, 9.895f, 11.958f, 10.648f)
                curveTo(11.814f, 10.915f, 11.646f, 11.163f, 11.459f, 11.386f)
                curveTo(11.246f, 11.639f, 10.868f, 11.672f, 10.614f, 11.459f)
                curveTo(10.361f, 11.246f, 10.328f, 10.868f, 10.541f, 10.614f)
                curveTo(10.673f, 10.457f, 10.795f, 10.277f, 10.903f, 10.077f)
                curveTo(11.211f, 9.509f, 11.4f, 8.791f, 11.4f, 8.0f)
                curveTo(11.4f, 7.202f, 11.207f, 6.478f, 10.894f, 5.908f)
                curveTo(10.788f, 5.714f, 10.67f, 5.539f, 10.541f, 5.386f)
                curveTo(10.328f, 5.132f, 10.361f, 4.754f, 10.614f, 4.541f)
                close()
            }
        }.build()
        // Returns the instance just stored, asserted non-null for the same smart-cast reason as
        // the early return.
        return _PlayVolume!!
    }

/**
 * Keeps the underscore name by silencing the naming lint. Being private, it is read and written
 * only by the getter above.
 */
@Suppress("ObjectPropertyName")
private var _PlayVolume: ImageVector? = null
