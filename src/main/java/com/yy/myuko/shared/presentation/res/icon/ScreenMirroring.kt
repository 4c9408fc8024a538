/*
 * Builds a 16 by 16 vector icon as an extension property on AppIcons and keeps it in a
 * file-private cache. The first read runs ImageVector.Builder to make one filled path of four
 * closed subpaths: a stand, a frame with an open bottom, a T and a V. It stores the result, and
 * every later read returns that stored instance without building again.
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
 * Holds the built icon; null means it has not been built yet, and the getter below is the only
 * code in this file that assigns it.
 */
private var cachedScreenMirroring: ImageVector? = null

@Suppress("unused")
val AppIcons.ScreenMirroring: ImageVector
        get() {
        // On a cache hit the getter returns early, so the non-null check above keeps this !! from
        // throwing.
        if (cachedScreenMirroring != null) {
                return cachedScreenMirroring!!
        }
        // The default size of 16dp over a 16-unit viewport makes one path unit equal one dp at
        // default size, so x 7.667 lands 7.667dp from the left edge; other sizes scale all
        // coordinates evenly.
        cachedScreenMirroring = ImageVector.Builder(name = "ScreenMirroring", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
                // Only a fill is painted because stroke is null. The color is packed ARGB, so the
                // leading FF makes it fully opaque. The four subpaths do not overlap, so the
                // default non-zero fill type fills each one solid whatever its winding.
                path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth = 1.0f,
                        strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                        pathFillType = DefaultFillType) {
                        // The stand: its apex spans x 7.667 to 8.333 at y 12.5, its rounded feet
                        // end near (4.5, 15.3) and (11.5, 15.3), and its inner notch is at (8,
                        // 13.72). It sits under the gap in the frame's bottom edge.
                        moveTo(7.667f, 12.5008f)
                        curveTo(7.8685f, 12.3665f, 8.1315f, 12.3665f, 8.3330f, 12.5008f)
                        lineTo(11.3330f, 14.5008f)
                        curveTo(11.6085f, 14.6847f, 11.6828f, 15.0572f, 11.4990f, 15.3329f)
                        curveTo(11.3152f, 15.6083f, 10.9426f, 15.6827f, 10.6670f, 15.4988f)
                        lineTo(8.0f, 13.7205f)
                        lineTo(5.3330f, 15.4988f)
                        curveTo(5.0574f, 15.6827f, 4.6848f, 15.6083f, 4.5010f, 15.3329f)
                        curveTo(4.3172f, 15.0572f, 4.3915f, 14.6847f, 4.6670f, 14.5008f)
                        lineTo(7.6670f, 12.5008f)
                        close()
                        // The frame is traced as one band 1.2 units thick. The path runs down the
                        // outer right edge at 15.6 and in along the right stub to x 12.2. It goes
                        // up the inner edge at 14.4, across y 1.6, down x 1.6, out along the left
                        // stub from 3.8 and up the outer edge at 0.4. This leaves the bottom open
                        // between x 3.8 and 12.2.
                        moveTo(14.2998f, 0.4002f)
                        curveTo(15.1078f, 0.4002f, 15.5996f, 1.1366f, 15.5996f, 1.8270f)
                        verticalLineTo(12.9999f)
                        curveTo(15.5996f, 13.3312f, 15.3314f, 13.5994f, 15.0f, 13.5994f)
                        horizontalLineTo(12.2002f)
                        curveTo(11.8688f, 13.5994f, 11.5996f, 13.3312f, 11.5996f, 12.9999f)
                        curveTo(11.5996f, 12.6684f, 11.8688f, 12.4002f, 12.2002f, 12.4002f)
                        horizontalLineTo(14.4004f)
                        verticalLineTo(1.8270f)
                        curveTo(14.4004f, 1.7341f, 14.3679f, 1.6663f, 14.3369f, 1.6297f)
                        curveTo(14.3222f, 1.6124f, 14.3103f, 1.6043f, 14.3047f, 1.6014f)
                        curveTo(14.3020f, 1.6001f, 14.2999f, 1.5995f, 14.2998f, 1.5995f)
                        horizontalLineTo(1.7002f)
                        curveTo(1.7001f, 1.5995f, 1.6980f, 1.6001f, 1.6953f, 1.6014f)
                        curveTo(1.6897f, 1.6043f, 1.6778f, 1.6124f, 1.6631f, 1.6297f)
                        curveTo(1.6322f, 1.6663f, 1.5996f, 1.7341f, 1.5996f, 1.8270f)
                        verticalLineTo(12.4002f)
                        horizontalLineTo(3.7998f)
                        curveTo(4.1312f, 12.4002f, 4.4004f, 12.6684f, 4.4004f, 12.9999f)
                        curveTo(4.4004f, 13.3312f, 4.1312f, 13.5994f, 3.7998f, 13.5994f)
                        horizontalLineTo(1.0f)
                        curveTo(0.6686f, 13.5994f, 0.4004f, 13.3312f, 0.4004f, 12.9999f)
                        verticalLineTo(1.8270f)
                        curveTo(0.4004f, 1.1366f, 0.8923f, 0.4002f, 1.7002f, 0.4002f)
                        horizontalLineTo(14.2998f)
                        close()
                        // The T: a bar from x 3.6 to 7.06 centred on y 5.5, and a stem from x 4.73
                        // to 5.93 running down to y 9.5, with every end rounded at a radius of
                        // 0.6.
                        moveTo(7.0596f, 4.9002f)
                        curveTo(7.3910f, 4.9002f, 7.6602f, 5.1685f, 7.6602f, 5.4999f)
                        curveTo(7.6602f, 5.8312f, 7.3910f, 6.0995f, 7.0596f, 6.0995f)
                        horizontalLineTo(5.9297f)
                        verticalLineTo(9.4999f)
                        curveTo(5.9297f, 9.8312f, 5.6615f, 10.0995f, 5.3301f, 10.0995f)
                        curveTo(4.9987f, 10.0995f, 4.7305f, 9.8312f, 4.7305f, 9.4999f)
                        verticalLineTo(6.0995f)
                        horizontalLineTo(3.5996f)
                        curveTo(3.2683f, 6.0995f, 3.0f, 5.8312f, 3.0f, 5.4999f)
                        curveTo(3.0f, 5.1685f, 3.2683f, 4.9002f, 3.5996f, 4.9002f)
                        horizontalLineTo(7.0596f)
                        close()
                        // The V: two slanted strokes meet at a rounded point near (10.67, 10.1),
                        // and the notch between them sits at (10.669, 7.987).
                        moveTo(11.8486f, 5.2616f)
                        curveTo(11.9802f, 4.9575f, 12.3336f, 4.8177f, 12.6377f, 4.9491f)
                        curveTo(12.9418f, 5.0806f, 13.0818f, 5.434f, 12.9502f, 5.7381f)
                        lineTo(11.2207f, 9.7381f)
                        curveTo(11.1258f, 9.9577f, 10.9091f, 10.0993f, 10.6699f, 10.0995f)
                        curveTo(10.4307f, 10.0995f, 10.2142f, 9.9577f, 10.1192f, 9.7381f)
                        lineTo(8.3887f, 5.7381f)
                        curveTo(8.2571f, 5.434f, 8.3971f, 5.0806f, 8.7012f, 4.9491f)
                        curveTo(9.0053f, 4.8175f, 9.3587f, 4.9575f, 9.4902f, 5.2616f)
                        lineTo(10.6690f, 7.9872f)
                        lineTo(11.8486f, 5.2616f)
                        close()
                }
        }
                .build()
        // Returns the stored field rather than the builder result, so the first read and every
        // later read give the same object.
        return cachedScreenMirroring!!
        }
