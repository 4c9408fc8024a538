/*
 * Builds a 16 by 16 dp vector icon on first read and keeps it in a file-level cache, so every
 * later read returns the same ImageVector. The drawing is one filled path made of several closed
 * subpaths: an outer body with two slanted strokes on top, an inner cutout, a framed rectangle
 * inside it and two small rounded bars on the right. Each subpath shows as filled or as a hole
 * according to the direction it is traced, because the path keeps the builder's default non-zero
 * fill rule.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the getter below first runs, then holds the built icon; nothing resets it.
 */
private var tvCache: ImageVector? = null

val AppIcons.Tv: ImageVector
    get() {
        // The !! is needed because a top-level var is not smart-cast after a null check; the early
        // return means the builder runs only while the cache is still null.
        if (tvCache != null) return tvCache!!
        // Viewport units equal dp, so coordinates map one-to-one onto the default size; x =
        // 15.5996, for example, lands 0.4 dp inside the right edge.
        tvCache = ImageVector.Builder(
            name = "Tv",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            // One opaque solid fill (alpha byte FF) and no stroke, so outlines come from pairs of
            // nested contours rather than from a line width.
            path(fill = SolidColor(Color(0xFF1A1A1A))) {
                // The outer contour runs clockwise on screen: down the right side, left along the
                // bottom, up the left side, then across the top.
                moveTo(11.457f, 0.4015f)
                curveTo(11.5115f, 0.3975f, 11.5658f, 0.4034f, 11.6192f, 0.4142f)
                curveTo(11.6701f, 0.4245f, 11.7195f, 0.4406f, 11.7666f, 0.464f)
                curveTo(11.8443f, 0.5023f, 11.9156f, 0.5565f, 11.9727f, 0.629f)
                curveTo(12.1772f, 0.8894f, 12.1322f, 1.267f, 11.8721f, 1.4718f)
                lineTo(11.7275f, 1.5851f)
                lineTo(9.4258f, 3.4005f)
                horizontalLineTo(14.2998f)
                curveTo(14.3928f, 3.4005f, 14.483f, 3.4094f, 14.5693f, 3.4278f)
                curveTo(14.6557f, 3.4462f, 14.7381f, 3.4742f, 14.8164f, 3.5089f)
                curveTo(14.9341f, 3.5611f, 15.0422f, 3.6299f, 15.1377f, 3.713f)
                curveTo(15.424f, 3.962f, 15.5996f, 4.3342f, 15.5996f, 4.7335f)
                verticalLineTo(14.2668f)
                curveTo(15.5996f, 14.9322f, 15.1109f, 15.5221f, 14.4365f, 15.5929f)
                curveTo(14.3918f, 15.5976f, 14.3461f, 15.5998f, 14.2998f, 15.5998f)
                horizontalLineTo(1.7002f)
                lineTo(1.5635f, 15.5929f)
                curveTo(0.8892f, 15.5221f, 0.4004f, 14.9322f, 0.4004f, 14.2668f)
                verticalLineTo(4.7335f)
                curveTo(0.4004f, 4.3342f, 0.576f, 3.962f, 0.8623f, 3.713f)
                curveTo(0.9578f, 3.6299f, 1.0659f, 3.5611f, 1.1836f, 3.5089f)
                curveTo(1.2619f, 3.4742f, 1.3444f, 3.4462f, 1.4307f, 3.4278f)
                curveTo(1.5171f, 3.4094f, 1.6072f, 3.4005f, 1.7002f, 3.4005f)
                horizontalLineTo(5.6074f)
                // From the top edge at x = 5.6074 the outline climbs to a rounded tip near (4.2,
                // 1.3), drops to the notch at (7.6641, 3.2511), then rises to the starting tip.
                lineTo(4.1817f, 2.5089f)
                curveTo(3.9614f, 2.371f, 3.8632f, 2.1134f, 3.9151f, 1.8731f)
                curveTo(3.8819f, 1.7154f, 3.9105f, 1.5452f, 4.0107f, 1.4034f)
                curveTo(4.2021f, 1.1331f, 4.5772f, 1.0688f, 4.8477f, 1.2599f)
                lineTo(7.6641f, 3.2511f)
                lineTo(11.1133f, 0.5411f)
                lineTo(11.1279f, 0.5294f)
                curveTo(11.1608f, 0.5035f, 11.1954f, 0.481f, 11.2315f, 0.463f)
                curveTo(11.2396f, 0.4589f, 11.2486f, 0.4569f, 11.2568f, 0.4532f)
                curveTo(11.3213f, 0.4246f, 11.3886f, 0.4063f, 11.457f, 0.4015f)
                close()
                // Traced counterclockwise, opposite to the outer contour, so non-zero filling cuts
                // it out; its edges at 1.5996 and 14.4004 sit 1.2 units inside the outer edges at
                // 0.4004 and 15.5996, which sets the frame thickness.
                moveTo(1.6709f, 4.6056f)
                curveTo(1.6604f, 4.6101f, 1.6495f, 4.6177f, 1.6387f, 4.629f)
                curveTo(1.6171f, 4.6518f, 1.5996f, 4.6877f, 1.5996f, 4.7335f)
                verticalLineTo(14.2668f)
                curveTo(1.5996f, 14.3125f, 1.617f, 14.3484f, 1.6387f, 14.3712f)
                curveTo(1.6599f, 14.3934f, 1.6818f, 14.4004f, 1.7002f, 14.4004f)
                horizontalLineTo(14.2998f)
                curveTo(14.3089f, 14.4004f, 14.3188f, 14.3981f, 14.3291f, 14.3936f)
                curveTo(14.3396f, 14.3891f, 14.3507f, 14.3824f, 14.3613f, 14.3712f)
                curveTo(14.383f, 14.3484f, 14.4004f, 14.3125f, 14.4004f, 14.2668f)
                verticalLineTo(4.7335f)
                curveTo(14.4004f, 4.6877f, 14.383f, 4.6518f, 14.3613f, 4.629f)
                curveTo(14.3506f, 4.6177f, 14.3397f, 4.6101f, 14.3291f, 4.6056f)
                lineTo(14.2998f, 4.5997f)
                horizontalLineTo(1.7002f)
                curveTo(1.6911f, 4.5997f, 1.6812f, 4.6011f, 1.6709f, 4.6056f)
                close()
                // Clockwise again, so this rounded rectangle spanning x 2.85 to 11.05 and y 5.95
                // to 13.15 fills inside the cutout.
                moveTo(10.4512f, 5.9493f)
                curveTo(10.7824f, 5.9493f, 11.0506f, 6.2177f, 11.0508f, 6.5489f)
                verticalLineTo(12.5489f)
                curveTo(11.0506f, 12.8802f, 10.7824f, 13.1486f, 10.4512f, 13.1486f)
                horizontalLineTo(3.4512f)
                curveTo(3.1199f, 13.1486f, 2.8518f, 12.8802f, 2.8516f, 12.5489f)
                verticalLineTo(6.5489f)
                curveTo(2.8518f, 6.2177f, 3.1199f, 5.9493f, 3.4512f, 5.9493f)
                horizontalLineTo(10.4512f)
                close()
                // Counterclockwise inner rectangle that leaves a rim about 1.2 wide on every side,
                // e.g. 4.0508 − 2.8516 on the left.
                moveTo(4.0508f, 11.9493f)
                horizontalLineTo(9.8516f)
                verticalLineTo(7.1485f)
                horizontalLineTo(4.0508f)
                verticalLineTo(11.9493f)
                close()
                // Two clockwise capsules, 1.2 wide, at x 12.3 to 13.5; this one spans y 8.45 to
                // 10.0, the next y 6.0 to 7.55.
                moveTo(12.9004f, 8.4493f)
                curveTo(13.2318f, 8.4493f, 13.5f, 8.7176f, 13.5f, 9.0489f)
                verticalLineTo(9.3985f)
                curveTo(13.4998f, 9.7297f, 13.2316f, 9.9991f, 12.9004f, 9.9991f)
                curveTo(12.5692f, 9.9991f, 12.301f, 9.7297f, 12.3008f, 9.3985f)
                verticalLineTo(9.0489f)
                curveTo(12.3008f, 8.7176f, 12.569f, 8.4493f, 12.9004f, 8.4493f)
                close()
                moveTo(12.9004f, 6.0001f)
                curveTo(13.2318f, 6.0001f, 13.5f, 6.2683f, 13.5f, 6.5997f)
                verticalLineTo(6.9493f)
                curveTo(13.4998f, 7.2805f, 13.2316f, 7.5499f, 12.9004f, 7.5499f)
                curveTo(12.5692f, 7.5499f, 12.301f, 7.2805f, 12.3008f, 6.9493f)
                verticalLineTo(6.5997f)
                curveTo(12.3008f, 6.2683f, 12.569f, 6.0001f, 12.9004f, 6.0001f)
                close()
            }
        }.build()
        return tvCache!!
    }
