/*
 * Provides a 16 by 16 dp icon, a page outline with two text lines and a diagonal stroke, as a
 * cached extension property on AppIcons. The first read builds five subpaths into one filled path
 * and stores the result in the file-private field, which later reads return unchanged. Each
 * subpath is a closed ribbon of its own rather than a hole cut from another.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.Feedback2: ImageVector
    get() {
        val current = _Feedback2
        if (current != null) return current
        return ImageVector.Builder("Feedback2", 16.dp, 16.dp, 16f, 16f).apply {
            path(fill = SolidColor(Color(4279900698)), fillAlpha = 1f,
                stroke = null, strokeAlpha = 1f, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f, pathFillType = PathFillType.NonZero) {
                // A diagonal bar with rounded ends running from about (14.4, 7.7) down and left to
                // about (7.3, 15.0).
                moveTo(14.0049f, 7.2926f)
                curveTo(14.2359f, 7.0551f, 14.615f, 7.0499f, 14.8525f, 7.2809f)
                curveTo(15.0901f, 7.5119f, 15.0953f, 7.891f, 14.8643f, 8.1285f)
                lineTo(7.7735f, 15.4186f)
                curveTo(7.5424f, 15.6558f, 7.1633f, 15.6611f, 6.9258f, 15.4303f)
                curveTo(6.6883f, 15.1992f, 6.683f, 14.8192f, 6.9141f, 14.5816f)
                lineTo(14.0049f, 7.2926f)
                close()
                // A corner bracket at the lower right, from y 10.6197 down the right side to
                // 14.3121 and along the bottom to x 11.4209, about 1.2 units thick.
                moveTo(14.4346f, 10.6197f)
                curveTo(14.7659f, 10.6197f, 15.0342f, 10.888f, 15.0342f, 11.2193f)
                verticalLineTo(14.3121f)
                curveTo(15.0342f, 15.0405f, 14.4307f, 15.5991f, 13.7256f, 15.5992f)
                horizontalLineTo(11.4209f)
                curveTo(11.0896f, 15.5992f, 10.8214f, 15.3309f, 10.8213f, 14.9996f)
                curveTo(10.8213f, 14.6682f, 11.0895f, 14.399f, 11.4209f, 14.399f)
                horizontalLineTo(13.7256f)
                curveTo(13.8035f, 14.399f, 13.8349f, 14.3428f, 13.835f, 14.3121f)
                verticalLineTo(11.2193f)
                curveTo(13.835f, 10.888f, 14.1032f, 10.6197f, 14.4346f, 10.6197f)
                close()
                // The page frame is one closed subpath that traces its outer edge, turns at a
                // rounded end and comes back along its inner edge, so it fills as a ribbon about
                // 1.2 units wide without needing a hole. Its right side stops at y 5.7232 and its
                // bottom at x 4.75, which leaves the lower right corner open for the bracket and
                // the diagonal bar.
                moveTo(13.6875f, 0.4f)
                curveTo(14.3696f, 0.4f, 15.0996f, 0.886f, 15.0996f, 1.6871f)
                verticalLineTo(5.1236f)
                curveTo(15.0994f, 5.4548f, 14.8312f, 5.7232f, 14.5f, 5.7232f)
                curveTo(14.1688f, 5.7232f, 13.9006f, 5.4548f, 13.9004f, 5.1236f)
                verticalLineTo(1.6891f)
                curveTo(13.8988f, 1.6847f, 13.893f, 1.674f, 13.875f, 1.6588f)
                curveTo(13.8411f, 1.6301f, 13.7764f, 1.5992f, 13.6875f, 1.5992f)
                horizontalLineTo(2.3125f)
                curveTo(2.2236f, 1.5992f, 2.1589f, 1.6301f, 2.125f, 1.6588f)
                curveTo(2.107f, 1.674f, 2.1013f, 1.6847f, 2.0996f, 1.6891f)
                verticalLineTo(14.0582f)
                curveTo(2.0996f, 14.0465f, 2.0928f, 14.0582f, 2.125f, 14.0855f)
                curveTo(2.1589f, 14.1142f, 2.2236f, 14.1451f, 2.3125f, 14.1451f)
                horizontalLineTo(4.75f)
                curveTo(5.0813f, 14.1451f, 5.3494f, 14.4135f, 5.3496f, 14.7447f)
                curveTo(5.3496f, 15.0761f, 5.0814f, 15.3453f, 4.75f, 15.3453f)
                horizontalLineTo(2.3125f)
                curveTo(1.6306f, 15.3453f, 0.9007f, 14.8591f, 0.9004f, 14.0582f)
                verticalLineTo(1.6871f)
                curveTo(0.9004f, 0.886f, 1.6305f, 0.4f, 2.3125f, 0.4f)
                horizontalLineTo(13.6875f)
                close()
                // The shorter text line, a 1.2-unit-tall capsule from x 5.0742 to 8.1944 centred
                // near y 8.24.
                moveTo(8.1944f, 7.6412f)
                curveTo(8.5256f, 7.6413f, 8.7938f, 7.9096f, 8.794f, 8.2408f)
                curveTo(8.794f, 8.5722f, 8.5257f, 8.8413f, 8.1944f, 8.8414f)
                horizontalLineTo(5.0742f)
                curveTo(4.7429f, 8.8414f, 4.4746f, 8.5722f, 4.4746f, 8.2408f)
                curveTo(4.4747f, 7.9096f, 4.7429f, 7.6412f, 5.0742f, 7.6412f)
                horizontalLineTo(8.1944f)
                close()
                // The longer text line above it, from x 5.0742 to 10.5342 centred near y 5.49.
                moveTo(10.5342f, 4.8932f)
                curveTo(10.8655f, 4.8932f, 11.1337f, 5.1615f, 11.1338f, 5.4928f)
                curveTo(11.1338f, 5.8241f, 10.8656f, 6.0934f, 10.5342f, 6.0934f)
                horizontalLineTo(5.0742f)
                curveTo(4.7429f, 6.0934f, 4.4746f, 5.8241f, 4.4746f, 5.4928f)
                curveTo(4.4747f, 5.1615f, 4.7429f, 4.8932f, 5.0742f, 4.8932f)
                horizontalLineTo(10.5342f)
                close()
            }
        }.build().also { _Feedback2 = it }
    }

private var _Feedback2: ImageVector? = null
