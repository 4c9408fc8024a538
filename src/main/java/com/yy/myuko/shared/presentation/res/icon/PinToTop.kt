/*
 * Builds a 16-by-16 yellow bookmark badge with a white star in its top-left corner, exposed as the
 * `PinToTop` extension property on `AppIcons`. Three filled paths are painted in order, each over
 * the ones before. The first is a darker orange base, the second a lighter yellow overlay that
 * leaves a darker fold at the lower right, and the third the star. Like `Pause1`, it caches the
 * built vector in a file-private nullable field that the getter fills on the first read.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Returns the cached vector if there is one, otherwise builds it, stores it and returns it. There
 * is no locking, so concurrent first reads may each build.
 */
val AppIcons.PinToTop: ImageVector
    get() {
        if (_PinToTop != null) {
            return _PinToTop!!
        }
        _PinToTop = ImageVector.Builder(
            name = "PinToTop",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // Base layer in orange-yellow: a bookmark 14 units wide with top corners of radius 2.
            // It has two bottom tails reaching y about 15.8, so it leaves x 14 to 16 of the
            // viewport empty.
            path(
                fill = SolidColor(Color(0xFFFFAE01)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                moveTo(0f, 2f)
                curveTo(0f, 0.8954f, 0.8954f, 0f, 2f, 0f)
                horizontalLineTo(12f)
                curveTo(13.1046f, 0f, 14f, 0.8954f, 14f, 2f)
                verticalLineTo(8.25f)
                verticalLineTo(14.882f)
                curveTo(14f, 15.6253f, 13.2177f, 16.1088f, 12.5528f, 15.7764f)
                // The notch between the tails is a shallow curve centred on x 7, the shape's
                // horizontal middle.
                lineTo(7.8944f, 13.4472f)
                curveTo(7.3314f, 13.1657f, 6.6686f, 13.1657f, 6.1056f, 13.4472f)
                lineTo(1.4472f, 15.7764f)
                curveTo(0.7823f, 16.1088f, 0f, 15.6253f, 0f, 14.882f)
                verticalLineTo(2f)
                close()
            }
            // The lighter overlay matches the base across the top and left. On the right it stops
            // at y 8.882, then cuts diagonally through (7, 13) to the left tail. That leaves a
            // triangle of the darker base visible at the lower right.
            path(
                fill = SolidColor(Color(0xFFFDD113)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                moveTo(0f, 2f)
                curveTo(0f, 0.8954f, 0.8954f, 0f, 2f, 0f)
                horizontalLineTo(12f)
                curveTo(13.1046f, 0f, 14f, 0.8954f, 14f, 2f)
                verticalLineTo(8.882f)
                curveTo(14f, 9.2607f, 13.786f, 9.607f, 13.4472f, 9.7764f)
                lineTo(7f, 13f)
                lineTo(1.4472f, 15.7764f)
                curveTo(0.7823f, 16.1088f, 0f, 15.6253f, 0f, 14.882f)
                verticalLineTo(2f)
                close()
            }
            // The white five-point star is painted last so it sits above both yellows. It spans
            // roughly x 0–7 and y 0–6.6, with its top point at (3.5, 0).
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineMiter = 4.0f
            ) {
                moveTo(3.4998f, 0f)
                curveTo(3.304f, 0f, 3.1258f, 0.1072f, 3.0423f, 0.2752f)
                lineTo(2.2505f, 1.875f)
                lineTo(0.4291f, 2.1387f)
                curveTo(0.2419f, 2.1655f, 0.0862f, 2.2904f, 0.0261f, 2.4601f)
                // This control point's x of −0.034 pushes the star's left edge just outside the
                // viewport.
                curveTo(-0.034f, 2.6306f, 0.0114f, 2.8185f, 0.1437f, 2.9465f)
                lineTo(1.4785f, 4.244f)
                lineTo(1.1689f, 6.0431f)
                curveTo(1.1374f, 6.2246f, 1.218f, 6.4062f, 1.3762f, 6.5126f)
                curveTo(1.4633f, 6.5703f, 1.5652f, 6.6f, 1.6674f, 6.6f)
                curveTo(1.7513f, 6.6f, 1.8357f, 6.5799f, 1.9122f, 6.5405f)
                // The notch between the star's two lower points sits at (3.5, 5.7082), on the same
                // centre line as the top point.
                lineTo(3.5f, 5.7082f)
                lineTo(5.0881f, 6.5405f)
                curveTo(5.1644f, 6.5799f, 5.2487f, 6.6f, 5.3323f, 6.6f)
                curveTo(5.4348f, 6.6f, 5.5366f, 6.5703f, 5.6237f, 6.5126f)
                curveTo(5.7819f, 6.4062f, 5.8623f, 6.2246f, 5.831f, 6.0431f)
                lineTo(5.5215f, 4.244f)
                lineTo(6.8564f, 2.9465f)
                curveTo(6.9885f, 2.8184f, 7.0341f, 2.6306f, 6.9738f, 2.4601f)
                curveTo(6.9135f, 2.2904f, 6.7578f, 2.1655f, 6.5707f, 2.1387f)
                lineTo(4.7493f, 1.875f)
                lineTo(3.9574f, 0.2752f)
                curveTo(3.8745f, 0.1072f, 3.6959f, 0f, 3.4998f, 0f)
                close()
            }
        }.build()
        return _PinToTop!!
    }

/**
 * Cache for `PinToTop`: null until the getter first builds the vector, and private to this file.
 */
private var _PinToTop: ImageVector? = null
