/*
 * Supplies a 16 by 16 white crescent-moon icon as an ImageVector, built on the first read of the
 * public property and then served from the private nullable field. The crescent is one filled path
 * made of two closed contours wound in opposite directions, so only an outline 1.2 wide is
 * painted.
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

public val PlayBrightnessLow: ImageVector
    get() {
        // Later reads return the stored vector without running the Builder again.
        if (_PlayBrightnessLow != null) {
            return _PlayBrightnessLow!!
        }
        _PlayBrightnessLow = Builder(name = "PlayBrightnessLow", defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color.White), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // Inner edge of the outline, traced top, left, bottom, right, which is
                // counter-clockwise on screen. The final curve from (12.914, 10.638) back to the
                // start forms the hollow bite of the crescent.
                moveTo(4.815f, 3.922f)
                curveTo(4.815f, 3.677f, 4.829f, 3.434f, 4.854f, 3.195f)
                curveTo(3.488f, 4.224f, 2.6f, 5.877f, 2.6f, 7.745f)
                curveTo(2.6f, 10.878f, 5.094f, 13.4f, 8.147f, 13.401f)
                curveTo(10.17f, 13.401f, 11.944f, 12.295f, 12.914f, 10.638f)
                curveTo(12.477f, 10.728f, 12.026f, 10.777f, 11.564f, 10.777f)
                curveTo(7.827f, 10.777f, 4.815f, 7.698f, 4.815f, 3.922f)
                close()
                // Outer edge, traced clockwise from the inner tip. Because it runs opposite to the
                // first contour, nonzero filling cancels inside it; on the left, for example, the
                // wall is 2.6 minus 1.4, which is 1.2.
                moveTo(6.016f, 3.922f)
                curveTo(6.016f, 7.055f, 8.509f, 9.577f, 11.564f, 9.577f)
                curveTo(12.344f, 9.577f, 13.086f, 9.413f, 13.759f, 9.117f)
                curveTo(13.974f, 9.023f, 14.226f, 9.063f, 14.401f, 9.221f)
                curveTo(14.576f, 9.378f, 14.643f, 9.623f, 14.572f, 9.848f)
                curveTo(13.7f, 12.599f, 11.159f, 14.6f, 8.147f, 14.6f)
                curveTo(4.411f, 14.599f, 1.401f, 11.521f, 1.4f, 7.745f)
                curveTo(1.4f, 4.929f, 3.072f, 2.505f, 5.47f, 1.451f)
                curveTo(5.685f, 1.356f, 5.937f, 1.396f, 6.112f, 1.554f)
                curveTo(6.288f, 1.711f, 6.354f, 1.957f, 6.283f, 2.182f)
                curveTo(6.11f, 2.729f, 6.016f, 3.314f, 6.016f, 3.922f)
                close()
            }
        }
                .build()
        return _PlayBrightnessLow!!
    }

/**
 * Null until the getter first builds the icon; nothing else in this file assigns it.
 */
private var _PlayBrightnessLow: ImageVector? = null
