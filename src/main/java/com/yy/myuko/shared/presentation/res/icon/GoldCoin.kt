/*
 * Builds a vector image in a 32-by-32 viewport and caches it in a file-private field, exposed as
 * an extension property on AppIcons. The getter returns the cached ImageVector when one exists;
 * otherwise it builds the image once through ImageVector.Builder and stores it. The ten filled
 * paths are painted in order, each over the ones before it: two offset ellipses, an inner disc and
 * a ring, a half-transparent overlay and a band on the lower right, two offset rounded stars, and
 * two highlight shapes. Every path passes stroke = null, so each shape is drawn by its fill alone.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Only the first read does any work, filling _GoldCoin; every later read returns that same
 * ImageVector instance.
 */
val AppIcons.GoldCoin: ImageVector
    get() {
        // A non-null field means the build below has already run, so the path data is not rebuilt
        // on each access.
        if (_GoldCoin != null) {
            return _GoldCoin!!
        }
        // The viewport is 32 units wide and the default size is 24dp, so one path unit maps to
        // 0.75dp at default size. For example, the 1.34-unit ring further down renders about 1dp
        // wide.
        _GoldCoin = Builder(name = "GoldCoin", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 32.0f, viewportHeight = 32.0f).apply {
            // Bottom layer: an ellipse spanning x 0 to 32 and y 1.2367 to 32. It is the same shape
            // as the next path but sits 1.2367 units lower, so mostly its lower rim stays visible
            // beneath that path.
            path(fill = SolidColor(Color(0xFFFA7B4D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Four cubic curves trace the ellipse a quarter at a time. Each control point sits
                // 8.8366 units from its end point along a 16-unit half width, a ratio of about
                // 0.5523, the usual constant for approximating a circular arc with a cubic Bézier.
                moveTo(0.0f, 16.6183f)
                curveTo(0.0f, 25.1134f, 7.1634f, 32.0f, 16.0f, 32.0f)
                curveTo(24.8366f, 32.0f, 32.0f, 25.1134f, 32.0f, 16.6183f)
                curveTo(32.0f, 8.1233f, 24.8366f, 1.2367f, 16.0f, 1.2367f)
                curveTo(7.1634f, 1.2367f, 0.0f, 8.1233f, 0.0f, 16.6183f)
                close()
            }
            path(fill = SolidColor(Color(0xFFFFDC88)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Main face: centre (16, 15.3816), half width 16 and half height 15.3816, touching
                // the top edge of the viewport at y 0.
                moveTo(0.0f, 15.3816f)
                curveTo(0.0f, 23.8767f, 7.1634f, 30.7633f, 16.0f, 30.7633f)
                curveTo(24.8366f, 30.7633f, 32.0f, 23.8767f, 32.0f, 15.3816f)
                curveTo(32.0f, 6.8866f, 24.8366f, 0.0f, 16.0f, 0.0f)
                curveTo(7.1634f, 0.0f, 0.0f, 6.8866f, 0.0f, 15.3816f)
                close()
            }
            path(fill = SolidColor(Color(0xFFFFBC54)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Inner disc with half width 11.3367 around the same centre, running from x 4.6633
                // to 27.3367. Its bounds match the inner edge of the ring path that follows.
                moveTo(4.6633f, 15.3816f)
                curveTo(4.6633f, 21.4007f, 9.7389f, 26.2802f, 16.0f, 26.2802f)
                curveTo(22.2611f, 26.2802f, 27.3367f, 21.4007f, 27.3367f, 15.3816f)
                curveTo(27.3367f, 9.3625f, 22.2611f, 4.4831f, 16.0f, 4.4831f)
                curveTo(9.7389f, 4.4831f, 4.6633f, 9.3625f, 4.6633f, 15.3816f)
                close()
            }
            // EvenOdd fill matters here. The path holds two closed ellipses, and points inside
            // both are crossed twice and left unfilled, so only the band between them is painted,
            // whichever direction each loop is traced.
            path(fill = SolidColor(Color(0xFFFA7B4D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = EvenOdd) {
                // Outer loop of the band, spanning x 3.3234 to 28.6767. Against the inner loop at
                // 4.6633, this leaves a band 1.3399 units wide.
                moveTo(28.6767f, 15.3816f)
                curveTo(28.6767f, 8.6556f, 22.9965f, 3.1949f, 16.0f, 3.1949f)
                curveTo(9.0036f, 3.1949f, 3.3234f, 8.6556f, 3.3234f, 15.3816f)
                curveTo(3.3234f, 22.1077f, 9.0036f, 27.5684f, 16.0f, 27.5684f)
                curveTo(22.9965f, 27.5684f, 28.6767f, 22.1077f, 28.6767f, 15.3816f)
                close()
                // Inner loop, the same ellipse as the disc above. It lies wholly within the outer
                // loop, so it becomes the hole.
                moveTo(4.6633f, 15.3816f)
                curveTo(4.6633f, 9.3666f, 9.7431f, 4.4831f, 16.0f, 4.4831f)
                curveTo(22.2569f, 4.4831f, 27.3367f, 9.3666f, 27.3367f, 15.3816f)
                curveTo(27.3367f, 21.3967f, 22.2569f, 26.2802f, 16.0f, 26.2802f)
                curveTo(9.7431f, 26.2802f, 4.6633f, 21.3967f, 4.6633f, 15.3816f)
                close()
            }
            // Alpha 0x80 makes this fill about half opaque, so it tints the layers beneath instead
            // of hiding them. It covers the part of the face to the lower right of a curve running
            // from (5.7648, 27.2011) up to (25.4814, 2.9938), then follows the face's right and
            // bottom edge back to the start.
            path(fill = SolidColor(Color(0x80FA7B4D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(5.7648f, 27.2011f)
                curveTo(6.3343f, 26.9258f, 7.016f, 26.6438f, 7.2361f, 25.8164f)
                curveTo(8.0455f, 22.7758f, 24.2814f, 6.1836f, 24.2814f, 6.1836f)
                curveTo(24.2814f, 6.1836f, 24.2963f, 4.149f, 25.4814f, 2.9938f)
                curveTo(29.434f, 5.7956f, 32.0f, 10.3028f, 32.0f, 15.3816f)
                curveTo(32.0f, 23.8711f, 24.8307f, 30.7633f, 16.0f, 30.7633f)
                curveTo(12.1085f, 30.7633f, 8.5398f, 29.4248f, 5.7648f, 27.2011f)
                close()
            }
            // Painted after the translucent overlay, so this band is not tinted by it. It lies
            // between the ring's outer edge (28.6766) and the inner disc edge (27.3367) on the
            // lower right, repainting that stretch of the ring in 0xFFFFBC54.
            path(fill = SolidColor(Color(0xFFFFBC54)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(24.2129f, 7.872f)
                curveTo(23.7667f, 7.4253f, 23.7626f, 6.7209f, 24.2037f, 6.2695f)
                curveTo(24.2536f, 6.212f, 24.2814f, 6.1836f, 24.2814f, 6.1836f)
                // Tiny vertical and curved steps near (24.28, 6.18) join the band's rounded start
                // to its outer arc without a visible gap.
                verticalLineTo(6.178f)
                curveTo(24.2795f, 6.1749f, 24.2803f, 6.171f, 24.2831f, 6.1687f)
                curveTo(24.286f, 6.1664f, 24.2901f, 6.1664f, 24.293f, 6.1687f)
                curveTo(26.9777f, 8.4032f, 28.6766f, 11.7032f, 28.6766f, 15.3816f)
                curveTo(28.6766f, 22.1077f, 22.9964f, 27.5684f, 16.0f, 27.5684f)
                curveTo(13.0749f, 27.5684f, 10.3799f, 26.6139f, 8.2339f, 25.0116f)
                curveTo(7.99f, 24.8257f, 7.934f, 24.4917f, 8.1047f, 24.2415f)
                // A near-zero line segment turns from the rounded end at the lower left into the
                // inner arc, which returns to the start.
                lineTo(8.1032f, 24.2407f)
                curveTo(8.2146f, 24.0775f, 8.3916f, 23.9662f, 8.5918f, 23.9336f)
                curveTo(8.792f, 23.901f, 8.9973f, 23.9499f, 9.1584f, 24.0686f)
                curveTo(11.0598f, 25.4567f, 13.4306f, 26.2802f, 16.0f, 26.2802f)
                curveTo(22.2569f, 26.2802f, 27.3367f, 21.3967f, 27.3367f, 15.3816f)
                curveTo(27.3367f, 12.4721f, 26.1482f, 9.8274f, 24.2129f, 7.872f)
                close()
            }
            // Lower copy of a five-pointed star with ten rounded corners. The next path draws the
            // same outline 0.8031 units higher (9.6535 minus 8.8504 at the first vertex), so this
            // one shows only as a thin edge beneath it.
            path(fill = SolidColor(Color(0xFFFA7B4D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Straight lines run between the tips and inner corners, and the short curves
                // between them round each corner. The top tip reaches y 9.3362.
                moveTo(15.3574f, 9.6535f)
                curveTo(15.5059f, 9.4543f, 15.7451f, 9.3362f, 16.0f, 9.3362f)
                curveTo(16.2549f, 9.3362f, 16.4941f, 9.4543f, 16.6426f, 9.6535f)
                lineTo(18.7483f, 12.4774f)
                curveTo(18.8476f, 12.6105f, 18.989f, 12.7093f, 19.1514f, 12.7589f)
                lineTo(22.5957f, 13.8115f)
                curveTo(22.8386f, 13.8857f, 23.0293f, 14.0679f, 23.1081f, 14.301f)
                curveTo(23.1869f, 14.534f, 23.144f, 14.7892f, 22.9929f, 14.9865f)
                lineTo(20.8498f, 17.7844f)
                curveTo(20.7488f, 17.9164f, 20.6948f, 18.0762f, 20.6959f, 18.24f)
                lineTo(20.7189f, 21.7142f)
                curveTo(20.7206f, 21.9593f, 20.5992f, 22.19f, 20.393f, 22.334f)
                curveTo(20.1868f, 22.4781f, 19.9211f, 22.5177f, 19.6792f, 22.4405f)
                lineTo(16.2491f, 21.3459f)
                curveTo(16.0874f, 21.2942f, 15.9126f, 21.2942f, 15.7509f, 21.3459f)
                lineTo(12.3208f, 22.4405f)
                curveTo(12.0789f, 22.5178f, 11.8131f, 22.4782f, 11.6069f, 22.3341f)
                curveTo(11.4006f, 22.1901f, 11.2793f, 21.9593f, 11.281f, 21.7142f)
                lineTo(11.304f, 18.24f)
                curveTo(11.3051f, 18.0762f, 11.2512f, 17.9164f, 11.1501f, 17.7844f)
                lineTo(9.0071f, 14.9865f)
                curveTo(8.856f, 14.7892f, 8.8131f, 14.534f, 8.8919f, 14.301f)
                curveTo(8.9706f, 14.0679f, 9.1614f, 13.8857f, 9.4043f, 13.8115f)
                lineTo(12.8485f, 12.7589f)
                curveTo(13.011f, 12.7093f, 13.1524f, 12.6105f, 13.2517f, 12.4774f)
                lineTo(15.3574f, 9.6535f)
                close()
            }
            // Upper star in 0xFFFFBC54, painted over the lower one. The offset is vertical only:
            // the x coordinates match the path above to within a few ten-thousandths.
            path(fill = SolidColor(Color(0xFFFFBC54)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(15.3574f, 8.8504f)
                curveTo(15.5059f, 8.6512f, 15.7451f, 8.5331f, 16.0f, 8.5331f)
                curveTo(16.2549f, 8.5331f, 16.4941f, 8.6512f, 16.6426f, 8.8504f)
                lineTo(18.7483f, 11.6743f)
                curveTo(18.8476f, 11.8074f, 18.989f, 11.9062f, 19.1515f, 11.9558f)
                lineTo(22.5957f, 13.0084f)
                curveTo(22.8385f, 13.0828f, 23.0292f, 13.265f, 23.1079f, 13.498f)
                curveTo(23.1867f, 13.731f, 23.1438f, 13.9862f, 22.9929f, 14.1836f)
                lineTo(20.8499f, 16.9813f)
                curveTo(20.7488f, 17.1133f, 20.6949f, 17.2731f, 20.696f, 17.4369f)
                lineTo(20.719f, 20.9113f)
                curveTo(20.7207f, 21.1563f, 20.5994f, 21.3871f, 20.3931f, 21.5312f)
                curveTo(20.1869f, 21.6752f, 19.9211f, 21.7148f, 19.6792f, 21.6376f)
                lineTo(16.2491f, 20.5428f)
                curveTo(16.0874f, 20.4911f, 15.9126f, 20.4911f, 15.7509f, 20.5428f)
                lineTo(12.3208f, 21.6376f)
                curveTo(12.0789f, 21.7148f, 11.8132f, 21.6751f, 11.607f, 21.5311f)
                curveTo(11.4008f, 21.3871f, 11.2794f, 21.1563f, 11.2811f, 20.9113f)
                lineTo(11.3041f, 17.4369f)
                curveTo(11.3052f, 17.2731f, 11.2512f, 17.1133f, 11.1502f, 16.9813f)
                lineTo(9.0071f, 14.1836f)
                curveTo(8.8562f, 13.9862f, 8.8134f, 13.731f, 8.8921f, 13.498f)
                curveTo(8.9709f, 13.265f, 9.1615f, 13.0828f, 9.4043f, 13.0084f)
                lineTo(12.8486f, 11.9558f)
                curveTo(13.011f, 11.9062f, 13.1524f, 11.8074f, 13.2517f, 11.6743f)
                lineTo(15.3574f, 8.8504f)
                close()
            }
            path(fill = SolidColor(Color(0xFFFFEA8D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Highlight over the star's upper part. Its top edge follows the star outline,
                // while the closing curve from (22.9313, 14.2016) back to (9.0229, 14.0487) dips
                // to y 14.8147, cutting across the star just below its side tips.
                moveTo(9.0229f, 14.0487f)
                curveTo(8.9192f, 13.5548f, 9.2189f, 13.0651f, 9.7184f, 12.9124f)
                lineTo(12.774f, 11.9786f)
                curveTo(12.9848f, 11.9141f, 13.1684f, 11.7859f, 13.2974f, 11.613f)
                lineTo(15.1655f, 9.1079f)
                curveTo(15.3583f, 8.8492f, 15.669f, 8.6958f, 16.0f, 8.6958f)
                curveTo(16.3311f, 8.6958f, 16.6418f, 8.8492f, 16.8346f, 9.1079f)
                lineTo(18.7027f, 11.613f)
                curveTo(18.8316f, 11.7859f, 19.0152f, 11.9141f, 19.2261f, 11.9786f)
                lineTo(22.2817f, 12.9124f)
                curveTo(22.5502f, 12.9945f, 22.7718f, 13.179f, 22.8946f, 13.4228f)
                curveTo(23.0175f, 13.6666f, 23.0307f, 13.9482f, 22.9313f, 14.2016f)
                curveTo(20.9523f, 14.5935f, 18.711f, 14.8147f, 16.3374f, 14.8147f)
                curveTo(13.6708f, 14.8147f, 11.1712f, 14.5355f, 9.0229f, 14.0487f)
                close()
            }
            path(fill = SolidColor(Color(0xFFFFEA8D)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                // Small crescent highlight lying along the lower right band. It runs from near
                // (27.07, 17.74) round to about (21.64, 25.68) and has rounded ends.
                moveTo(27.0701f, 17.7398f)
                curveTo(27.1107f, 17.5564f, 27.2296f, 17.3978f, 27.3977f, 17.3027f)
                curveTo(27.5657f, 17.2075f, 27.7676f, 17.1846f, 27.9542f, 17.2394f)
                curveTo(27.9693f, 17.2442f, 27.9844f, 17.2485f, 27.9994f, 17.2531f)
                curveTo(28.2893f, 17.341f, 28.4631f, 17.6253f, 28.402f, 17.9115f)
                curveTo(27.6615f, 21.2814f, 25.4699f, 24.1392f, 22.4865f, 25.8522f)
                curveTo(22.1996f, 26.0145f, 21.8313f, 25.9394f, 21.6376f, 25.679f)
                lineTo(21.6383f, 25.6784f)
                curveTo(21.5255f, 25.5267f, 21.4841f, 25.3365f, 21.524f, 25.154f)
                curveTo(21.5639f, 24.9715f, 21.6815f, 24.8135f, 21.8483f, 24.7182f)
                curveTo(24.4639f, 23.1996f, 26.3912f, 20.694f, 27.0701f, 17.7398f)
                close()
            }
        }
            .build()
        // The field was assigned just above, so this returns the image that was just built.
        return _GoldCoin!!
    }

/**
 * Backing cache, null until the first read of GoldCoin. Because it is private, nothing outside
 * this file can reset or replace it.
 */
private var _GoldCoin: ImageVector? = null
