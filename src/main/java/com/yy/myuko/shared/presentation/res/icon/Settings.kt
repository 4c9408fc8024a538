/*
 * Builds a 16-unit vector icon once, on first read, and caches it in a private top-level field. It
 * is exposed as an extension property on AppIcons. The drawing is a single filled path made of
 * four closed subpaths: an outer contour, a contour about 1.2 units inside it, and two circles
 * centred near (8, 8). Every later read returns the same cached ImageVector instance.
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
 * Cache for the built icon. It is null until the first read of Settings. Because it is top-level
 * rather than per receiver, every AppIcons receiver shares the one instance.
 */
private var _Settings: ImageVector? = null
val AppIcons.Settings: ImageVector
    get() {
        // Fast path: once the icon has been built, the stored instance is returned without
        // rebuilding.
        if (_Settings != null) {
            return _Settings!!
        }
        // The default size and the viewport are both 16, so one path unit maps to 1dp at the
        // default size. Any other drawn size scales all coordinates in proportion.
        _Settings = ImageVector.Builder(
            name = "Settings",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f,
        ).apply {
            // Only a fill is painted, because stroke is null, so the strokeLine* arguments have no
            // visible effect. The colour literal has alpha FF, so the fill is fully opaque.
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // First subpath: the outer contour. It spans x 0.4004 to 15.5996 and y from about
                // 0.35 to about 15.6, and is traced with cubic curves plus a few straight
                // segments. It ends at its start point (9.3887, 0.6444) before close().
                moveTo(9.3887f, 0.6444f)
                curveTo(9.5352f, 0.4452f, 9.7934f, 0.3533f, 10.0381f, 0.4237f)
                curveTo(11.232f, 0.7677f, 12.3055f, 1.4053f, 13.1826f, 2.2538f)
                curveTo(13.3673f, 2.4326f, 13.4175f, 2.709f, 13.3076f, 2.9413f)
                curveTo(13.2073f, 3.1531f, 13.1505f, 3.3933f, 13.1504f, 3.6493f)
                curveTo(13.1504f, 4.5472f, 13.8441f, 5.2343f, 14.6504f, 5.2343f)
                horizontalLineTo(14.6709f)
                lineTo(14.7695f, 5.2411f)
                curveTo(14.9955f, 5.2753f, 15.1862f, 5.4368f, 15.2539f, 5.6611f)
                curveTo(15.4789f, 6.4065f, 15.5996f, 7.1991f, 15.5996f, 8.0195f)
                curveTo(15.5996f, 8.5609f, 15.5469f, 9.0907f, 15.4463f, 9.6025f)
                curveTo(15.3863f, 9.9063f, 15.1051f, 10.1144f, 14.7969f, 10.0829f)
                curveTo(14.7487f, 10.078f, 14.6999f, 10.0761f, 14.6504f, 10.0761f)
                curveTo(13.8443f, 10.0761f, 13.1507f, 10.7625f, 13.1504f, 11.6601f)
                curveTo(13.1504f, 12.0561f, 13.2866f, 12.415f, 13.5098f, 12.6904f)
                curveTo(13.6977f, 12.922f, 13.6869f, 13.2565f, 13.4844f, 13.4755f)
                curveTo(12.5891f, 14.4434f, 11.4554f, 15.1774f, 10.1777f, 15.5732f)
                curveTo(10.0257f, 15.6201f, 9.8614f, 15.6045f, 9.7207f, 15.5302f)
                curveTo(9.5798f, 15.4557f, 9.4736f, 15.328f, 9.4268f, 15.1757f)
                curveTo(9.2271f, 14.5267f, 8.6523f, 14.081f, 8.0f, 14.081f)
                curveTo(7.3477f, 14.081f, 6.773f, 14.5267f, 6.5733f, 15.1757f)
                curveTo(6.5265f, 15.328f, 6.4202f, 15.4557f, 6.2793f, 15.5302f)
                curveTo(6.1386f, 15.6045f, 5.9743f, 15.6201f, 5.8223f, 15.5732f)
                curveTo(4.5447f, 15.1774f, 3.4109f, 14.4434f, 2.5156f, 13.4755f)
                curveTo(2.3131f, 13.2565f, 2.3023f, 12.922f, 2.4902f, 12.6904f)
                curveTo(2.7134f, 12.415f, 2.8496f, 12.0561f, 2.8496f, 11.6601f)
                curveTo(2.8494f, 10.7625f, 2.1557f, 10.0761f, 1.3496f, 10.0761f)
                curveTo(1.3002f, 10.0761f, 1.2513f, 10.078f, 1.2031f, 10.0829f)
                curveTo(0.895f, 10.1144f, 0.6137f, 9.9063f, 0.5537f, 9.6025f)
                curveTo(0.4531f, 9.0907f, 0.4004f, 8.5609f, 0.4004f, 8.0195f)
                curveTo(0.4004f, 7.1991f, 0.5211f, 6.4065f, 0.7461f, 5.6611f)
                lineTo(0.7822f, 5.5683f)
                curveTo(0.8833f, 5.3635f, 1.095f, 5.2309f, 1.3291f, 5.2343f)
                curveTo(1.3358f, 5.2344f, 1.3429f, 5.2343f, 1.3496f, 5.2343f)
                curveTo(2.1559f, 5.2343f, 2.8496f, 4.5472f, 2.8496f, 3.6493f)
                curveTo(2.8496f, 3.3933f, 2.7927f, 3.1531f, 2.6924f, 2.9413f)
                curveTo(2.5825f, 2.709f, 2.6328f, 2.4326f, 2.8174f, 2.2538f)
                curveTo(3.6945f, 1.4053f, 4.768f, 0.7677f, 5.9619f, 0.4237f)
                curveTo(6.2413f, 0.3433f, 6.5388f, 0.4744f, 6.667f, 0.7353f)
                curveTo(6.9217f, 1.2546f, 7.4302f, 1.5927f, 8.0f, 1.5927f)
                curveTo(8.5698f, 1.5927f, 9.0784f, 1.2546f, 9.333f, 0.7353f)
                lineTo(9.3887f, 0.6444f)
                close()
                // Second subpath: a contour inset from the outer one by about 1.2 units, for
                // example left edge 1.5996 against 0.4004 and right edge 14.4004 against 15.5996.
                // Under the default non-zero fill rule, whether the 1.2-unit band between the two
                // contours shows as a hole-bounded outline depends on the two subpaths winding in
                // opposite directions.
                moveTo(10.1299f, 1.7177f)
                curveTo(9.6396f, 2.3665f, 8.8731f, 2.7929f, 8.0f, 2.7929f)
                curveTo(7.1267f, 2.7929f, 6.3594f, 2.3668f, 5.8692f, 1.7177f)
                curveTo(5.1612f, 1.9787f, 4.508f, 2.3645f, 3.9375f, 2.8544f)
                curveTo(4.0104f, 3.1069f, 4.0498f, 3.3738f, 4.0498f, 3.6493f)
                curveTo(4.0498f, 5.0137f, 3.0873f, 6.1749f, 1.791f, 6.3935f)
                curveTo(1.6666f, 6.9133f, 1.5996f, 7.4581f, 1.5996f, 8.0195f)
                curveTo(1.5996f, 8.3163f, 1.6195f, 8.6083f, 1.6553f, 8.8945f)
                curveTo(3.0197f, 9.0516f, 4.0496f, 10.2485f, 4.0498f, 11.6601f)
                curveTo(4.0498f, 12.1394f, 3.9293f, 12.5914f, 3.7207f, 12.9872f)
                curveTo(4.2909f, 13.5231f, 4.9533f, 13.9501f, 5.6777f, 14.2451f)
                curveTo(6.1447f, 13.4354f, 7.0026f, 12.8808f, 8.0f, 12.8808f)
                curveTo(8.9973f, 12.8808f, 9.8543f, 13.4356f, 10.3213f, 14.2451f)
                curveTo(11.0459f, 13.9502f, 11.7081f, 13.5231f, 12.2783f, 12.9872f)
                curveTo(12.0699f, 12.5915f, 11.9502f, 12.1393f, 11.9502f, 11.6601f)
                curveTo(11.9504f, 10.2488f, 12.9798f, 9.0521f, 14.3438f, 8.8945f)
                curveTo(14.3796f, 8.6083f, 14.4004f, 8.3163f, 14.4004f, 8.0195f)
                curveTo(14.4004f, 7.458f, 14.3325f, 6.9134f, 14.208f, 6.3935f)
                curveTo(12.9122f, 6.1745f, 11.9502f, 5.0134f, 11.9502f, 3.6493f)
                curveTo(11.9502f, 3.3739f, 11.9887f, 3.1068f, 12.0615f, 2.8544f)
                curveTo(11.4909f, 2.3645f, 10.8379f, 1.9786f, 10.1299f, 1.7177f)
                close()
                // Third subpath: a circle centred at (8.0, 7.9999) with radius 3.0996, since
                // 11.0996 − 8.0 = 3.0996. It is built from four cubic arcs, one per quadrant.
                moveTo(8.0f, 4.9003f)
                curveTo(9.7121f, 4.9003f, 11.0996f, 6.2879f, 11.0996f, 7.9999f)
                curveTo(11.0996f, 9.712f, 9.7121f, 11.0995f, 8.0f, 11.0995f)
                curveTo(6.2879f, 11.0995f, 4.9004f, 9.712f, 4.9004f, 7.9999f)
                curveTo(4.9005f, 6.2879f, 6.288f, 4.9003f, 8.0f, 4.9003f)
                close()
                // Fourth subpath: a smaller circle on the same centre with radius 1.9004, since
                // 9.9004 − 8.0. Together with the previous circle it leaves a ring 3.0996 − 1.9004
                // ≈ 1.2 units wide, the same weight as the outer band.
                moveTo(8.0f, 6.0995f)
                curveTo(6.9507f, 6.0995f, 6.0997f, 6.9506f, 6.0996f, 7.9999f)
                curveTo(6.0996f, 9.0493f, 6.9507f, 9.9003f, 8.0f, 9.9003f)
                curveTo(9.0494f, 9.9003f, 9.9004f, 9.0493f, 9.9004f, 7.9999f)
                curveTo(9.9003f, 6.9506f, 9.0493f, 6.0995f, 8.0f, 6.0995f)
                close()
            }
        }.build()
        // The non-null assertion holds here because the field was assigned by the builder just
        // above, in this same call.
        return _Settings!!
    }
