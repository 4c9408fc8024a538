/*
 * Provides a 16 by 16 dp speaker-with-cross glyph filled white, built once on first read and kept
 * in the private field at the end. The single path holds three subpaths: the speaker's outer edge,
 * an inner edge that cuts it into an outline, and a cross to its right. Later reads skip the
 * Builder and return the cached ImageVector.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val PlayMute: ImageVector
    get() {
        // The non-null assertions here and at the return are required because the mutable
        // top-level cache cannot be smart-cast.
        if (_PlayMute != null) {
            return _PlayMute!!
        }
        _PlayMute = Builder(
            name = "PlayMute", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
            viewportWidth = 16.0f, viewportHeight = 16.0f
        ).apply {
            // DefaultFillType is the non-zero rule, so a subpath wound opposite to the one around
            // it leaves a hole; the inner speaker edge depends on this.
            path(
                fill = SolidColor(Color.White), stroke = null, strokeLineWidth =
                    1.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType
            ) {
                // The outer edge runs clockwise on screen: down the right side at x 8.6, out along
                // the lower flare, left across the box to x 0.4, up, and back along the upper
                // flare.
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
                // The inner edge runs counterclockwise, 1.2 in from x 8.6 (at x 7.4) and from x
                // 0.4 (at x 1.6). Under the non-zero rule it is cut out and leaves a stroke-like
                // rim; reversing its point order would fill the speaker solid.
                moveTo(7.4f, 2.183f)
                curveTo(6.658f, 2.381f, 5.963f, 2.918f, 5.384f, 3.537f)
                curveTo(5.029f, 3.916f, 4.744f, 4.297f, 4.547f, 4.585f)
                curveTo(4.449f, 4.728f, 4.374f, 4.846f, 4.324f, 4.928f)
                curveTo(4.299f, 4.968f, 4.28f, 5.0f, 4.269f, 5.021f)
                curveTo(4.263f, 5.03f, 4.258f, 5.037f, 4.256f, 5.042f)
                curveTo(4.255f, 5.044f, 4.253f, 5.046f, 4.253f, 5.047f)
                curveTo(4.147f, 5.236f, 3.947f, 5.354f, 3.729f, 5.354f)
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
                // The cross is centred at (13, 8), and each arm ends in a rounded cap. Each arm is
                // 1.2 wide, since its cap spans (14.576, 5.576) to (15.424, 6.424), a diagonal of
                // 0.848 times root two. The inner corners lie 0.848 from the centre.
                moveTo(14.576f, 5.576f)
                curveTo(14.811f, 5.342f, 15.189f, 5.342f, 15.424f, 5.576f)
                curveTo(15.658f, 5.81f, 15.658f, 6.19f, 15.424f, 6.424f)
                lineTo(13.848f, 8.0f)
                lineTo(15.424f, 9.576f)
                curveTo(15.658f, 9.81f, 15.658f, 10.189f, 15.424f, 10.424f)
                curveTo(15.189f, 10.658f, 14.811f, 10.658f, 14.576f, 10.424f)
                lineTo(13.0f, 8.848f)
                lineTo(11.424f, 10.424f)
                curveTo(11.189f, 10.658f, 10.811f, 10.658f, 10.576f, 10.424f)
                curveTo(10.342f, 10.189f, 10.342f, 9.81f, 10.576f, 9.576f)
                lineTo(12.152f, 8.0f)
                lineTo(10.576f, 6.424f)
                curveTo(10.342f, 6.19f, 10.342f, 5.81f, 10.576f, 5.576f)
                curveTo(10.811f, 5.342f, 11.189f, 5.342f, 11.424f, 5.576f)
                lineTo(13.0f, 7.152f)
                lineTo(14.576f, 5.576f)
                close()
            }
        }.build()
        return _PlayMute!!
    }

private var _PlayMute: ImageVector? = null
