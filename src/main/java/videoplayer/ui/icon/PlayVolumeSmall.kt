/*
 * Supplies a 16 by 16 white speaker icon with one sound-wave arc as an ImageVector. The public
 * getter builds the vector on its first read, stores it in the private nullable field and returns
 * that instance afterwards. All shapes are filled contours. An outer and an inner speaker outline
 * are wound in opposite directions so the body stays hollow, and a separate contour draws the arc
 * as a solid band.
 */
package videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val PlayVolumeSmall: ImageVector
    get() {
        // Once a vector is stored, this returns it and skips the Builder.
        if (_PlayVolumeSmall != null) {
            return _PlayVolumeSmall!!
        }
        // At the default 16dp size, one viewport unit equals one dp.
        _PlayVolumeSmall = Builder(name = "PlayVolumeSmall", defaultWidth = 16.0.dp, defaultHeight
                = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Outer outline: it runs down the right edge at x 8.6, around the flared cone,
                // across the box that spans x 0.4 to 1.7 on the left, and back up to (8, 0.9).
                // Going top, right, bottom, left makes it clockwise on screen.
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
                // Inner outline, traced counter-clockwise, so nonzero filling removes its inside.
                // This leaves walls 1.2 thick: 8.6 minus 7.4 on the right, and 1.6 minus 0.4 on
                // the left.
                moveTo(7.4f, 2.183f)
                curveTo(6.658f, 2.381f, 5.963f, 2.918f, 5.384f, 3.537f)
                curveTo(5.029f, 3.916f, 4.744f, 4.297f, 4.547f, 4.585f)
                curveTo(4.449f, 4.728f, 4.374f, 4.846f, 4.324f, 4.928f)
                // These curves, each only a few thousandths long, round the corner where the cone
                // edge meets the top of the box near (4.209, 5.114).
                curveTo(4.299f, 4.968f, 4.28f, 5.0f, 4.269f, 5.021f)
                curveTo(4.263f, 5.03f, 4.258f, 5.037f, 4.256f, 5.042f)
                curveTo(4.255f, 5.044f, 4.253f, 5.047f, 4.253f, 5.047f)
                lineTo(4.209f, 5.114f)
                curveTo(4.097f, 5.264f, 3.92f, 5.354f, 3.729f, 5.354f)
                horizontalLineTo(1.7f)
                curveTo(1.663f, 5.354f, 1.6f, 5.391f, 1.6f, 5.477f)
                verticalLineTo(10.47f)
                curveTo(1.6f, 10.555f, 1.663f, 10.592f, 1.7f, 10.592f)
                horizontalLineTo(3.729f)
                lineTo(3.811f, 10.598f)
                // The same run of tiny curves rounds the lower corner, where the cone meets the
                // box near y 10.9.
                curveTo(3.997f, 10.623f, 4.163f, 10.735f, 4.255f, 10.902f)
                curveTo(4.255f, 10.902f, 4.257f, 10.905f, 4.258f, 10.907f)
                curveTo(4.26f, 10.912f, 4.265f, 10.919f, 4.271f, 10.93f)
                curveTo(4.282f, 10.95f, 4.301f, 10.983f, 4.326f, 11.024f)
                curveTo(4.376f, 11.107f, 4.452f, 11.227f, 4.55f, 11.373f)
                curveTo(4.747f, 11.666f, 5.033f, 12.054f, 5.388f, 12.439f)
                curveTo(5.968f, 13.069f, 6.661f, 13.614f, 7.4f, 13.815f)
                verticalLineTo(2.183f)
                close()
                // Sound-wave arc: a standalone contour traced clockwise, so it fills solid. At y 8
                // its outer side reaches x 12.6 and its inner side x 11.4, a band 1.2 wide. Its
                // ends are rounded near (10.6, 4.5) and (10.6, 11.5).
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
        }
                .build()
        return _PlayVolumeSmall!!
    }

/**
 * Holds the built icon; only the getter above assigns it.
 */
private var _PlayVolumeSmall: ImageVector? = null
