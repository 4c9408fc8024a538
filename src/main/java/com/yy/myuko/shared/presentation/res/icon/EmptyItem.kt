/*
 * Builds a 120 by 86 vector picture from thirteen filled paths and exposes it as an extension
 * property on AppIcons. The getter checks a file-private cache: on first access it runs the
 * ImageVector builder, stores the result, and returns it, so later reads get that same instance.
 * Paths are painted in the order declared, so each one covers earlier ones where they overlap.
 * Several outlines are drawn twice, first as an opaque white fill and then as a translucent tint
 * or gradient laid over it. None of the paths has a stroke, and all of them fill with the NonZero
 * rule.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Holds the built vector once the getter has run. It starts as null, and nothing in this file sets
 * it back to null, so the picture is built at most once per time it is found unset.
 */
private var _EmptyItem: ImageVector? = null

/**
 * Every read returns an ImageVector whose viewport equals its default size, so at that size one
 * path unit maps to one dp.
 */
val AppIcons.EmptyItem: ImageVector
    get() {
        // Fast path that returns the stored instance without touching the builder.
        if (_EmptyItem != null) {
            return _EmptyItem!!
        }
        // Only runs while the cache is null. The built vector is assigned to the cache before it
        // is returned, which is what makes the fast path above hit on every later read.
        _EmptyItem = ImageVector.Builder(
            name = "EmptyItem",
            defaultWidth = 120.0.dp,
            defaultHeight = 86.0.dp,
            viewportWidth = 120.0f,
            viewportHeight = 86.0f
        ).apply {
            // Draws the base ellipse. The gradient runs from y 86 to y 56, which is the ellipse's
            // full height, so stop 0 sits at its bottom edge and stop 1 at its top. fillAlpha is
            // applied on top of whatever alpha the two brush colors already carry.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(1109006874),
                    1.0f to Color(1964644890),
                    start = Offset(120.0f, 86.0f),
                    end = Offset(120.0f, 56.0f)
                ),
                fillAlpha = 0.4000000059604645f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // The four curves pass through (60,86), (0,71), (60,56) and back to (120,71). That
                // traces an ellipse centered at (60,71) with radii 60 and 15. The control offsets
                // 26.86 ≈ 60 × 0.552 and 8.28 ≈ 15 × 0.552 follow the usual cubic approximation of
                // a quarter ellipse.
                moveTo(120.0f, 71.0f)
                curveTo(120.0f, 79.28f, 93.14f, 86.0f, 60.0f, 86.0f)
                curveTo(26.86f, 86.0f, 0.0f, 79.28f, 0.0f, 71.0f)
                curveTo(0.0f, 62.72f, 26.86f, 56.0f, 60.0f, 56.0f)
                curveTo(93.14f, 56.0f, 120.0f, 62.72f, 120.0f, 71.0f)
                close()
            }
            // Uses the same gradient colors and alpha as the ellipse, but its start and end span
            // only y 26 to 20. That is this circle's own height, so the color ramp is scaled to
            // the circle and not to the whole picture.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(1109006874),
                    1.0f to Color(1964644890),
                    start = Offset(11.0f, 26.0f),
                    end = Offset(11.0f, 20.0f)
                ),
                fillAlpha = 0.4000000059604645f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // A circle of radius 3 centered at (8,23). The control offset is 1.66, which is 3
                // × 0.553.
                moveTo(11.0f, 23.0f)
                curveTo(11.0f, 24.66f, 9.66f, 26.0f, 8.0f, 26.0f)
                curveTo(6.34f, 26.0f, 5.0f, 24.66f, 5.0f, 23.0f)
                curveTo(5.0f, 21.34f, 6.34f, 20.0f, 8.0f, 20.0f)
                curveTo(9.66f, 20.0f, 11.0f, 21.34f, 11.0f, 23.0f)
                close()
            }
            // A circle of radius 4.5 centered at (100.5,4.5), touching the top edge of the
            // viewport at y 0. Its gradient runs over its own height, from y 9 to 0.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(1109006874),
                    1.0f to Color(1964644890),
                    start = Offset(105.0f, 9.0f),
                    end = Offset(105.0f, 0.0f)
                ),
                fillAlpha = 0.4000000059604645f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(105.0f, 4.5f)
                curveTo(105.0f, 6.99f, 102.99f, 9.0f, 100.5f, 9.0f)
                curveTo(98.01f, 9.0f, 96.0f, 6.99f, 96.0f, 4.5f)
                curveTo(96.0f, 2.01f, 98.01f, 0.0f, 100.5f, 0.0f)
                curveTo(102.99f, 0.0f, 105.0f, 2.01f, 105.0f, 4.5f)
                close()
            }
            // Uses the same outline as the white shape two paths below, shifted by about -0.09 in
            // x and -1.37 in y. Because it is painted first, only the strip that the later copy
            // does not cover stays visible, as a translucent edge.
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.46f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Straight left edge at x 79.45 from y 65.88 up to 32.01. The right side has
                // rounded corners of radius about 5.7, since 91.52 − 85.79 = 5.73 and 37.71 −
                // 32.01 = 5.70.
                moveTo(85.79f, 65.88f)
                horizontalLineTo(79.45f)
                verticalLineTo(32.01f)
                horizontalLineTo(85.79f)
                curveTo(88.96f, 32.01f, 91.52f, 34.56f, 91.52f, 37.71f)
                verticalLineTo(60.19f)
                curveTo(91.52f, 63.33f, 88.96f, 65.88f, 85.79f, 65.88f)
                close()
            }
            // Opaque white base for the shape whose geometry the next path repeats exactly. The
            // gradient drawn next shows over white instead of over whatever lies beneath.
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(85.88f, 67.25f)
                horizontalLineTo(79.54f)
                verticalLineTo(33.38f)
                horizontalLineTo(85.88f)
                curveTo(89.05f, 33.38f, 91.62f, 35.93f, 91.62f, 39.08f)
                verticalLineTo(61.56f)
                curveTo(91.62f, 64.7f, 89.05f, 67.25f, 85.88f, 67.25f)
                close()
            }
            // Has the same outline as the previous path, but the gradient runs diagonally from
            // (75.16,38.65) to (98.17,54.7). At 0.2 alpha it only tints the white fill below it.
            // If you change one of these two outlines, change the other the same way, or the tint
            // will spill past the white.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(1109006874),
                    1.0f to Color(1964644890),
                    start = Offset(75.16f, 38.65f),
                    end = Offset(98.17f, 54.7f)
                ),
                fillAlpha = 0.20000000298023224f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(85.88f, 67.25f)
                horizontalLineTo(79.54f)
                verticalLineTo(33.38f)
                horizontalLineTo(85.88f)
                curveTo(89.05f, 33.38f, 91.62f, 35.93f, 91.62f, 39.08f)
                verticalLineTo(61.56f)
                curveTo(91.62f, 64.7f, 89.05f, 67.25f, 85.88f, 67.25f)
                close()
            }
            // Opaque white base for the large shape. The next path repeats this outline exactly to
            // tint it.
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Left edge at x 30.91, top edge near y 1.6, right edge at x 80.65. The bottom
                // edge runs on to x 84.92, past the right edge, before it curves back up.
                moveTo(30.91f, 7.76f)
                verticalLineTo(60.65f)
                curveTo(30.91f, 63.84f, 33.49f, 66.42f, 36.68f, 66.42f)
                horizontalLineTo(84.92f)
                // This curve returns from the bottom-right point (84.92,66.42) to (80.65,60.5).
                // That joins the sheet's right edge to where the narrow shape drawn earlier, at x
                // 79.54 to 91.62, ends at the bottom.
                curveTo(84.92f, 66.42f, 80.65f, 66.21f, 80.65f, 60.5f)
                verticalLineTo(7.39f)
                curveTo(80.65f, 4.2f, 78.07f, 1.62f, 74.88f, 1.62f)
                lineTo(37.09f, 1.6f)
                curveTo(33.9f, 1.59f, 30.91f, 4.58f, 30.91f, 7.76f)
                close()
            }
            // Translucent tint over the identical outline painted just before, so the large shape
            // reads as tinted white instead of pure white.
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.26f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(30.91f, 7.76f)
                verticalLineTo(60.65f)
                curveTo(30.91f, 63.84f, 33.49f, 66.42f, 36.68f, 66.42f)
                horizontalLineTo(84.92f)
                curveTo(84.92f, 66.42f, 80.65f, 66.21f, 80.65f, 60.5f)
                verticalLineTo(7.39f)
                curveTo(80.65f, 4.2f, 78.07f, 1.62f, 74.88f, 1.62f)
                lineTo(37.09f, 1.6f)
                curveTo(33.9f, 1.59f, 30.91f, 4.58f, 30.91f, 7.76f)
                close()
            }
            // Same construction as the large shape, shifted by about +1.4 in x and +1.3 in y.
            // Because it is opaque white and painted after the tinted copy, it hides all of that
            // copy except a thin band along the top and left edges.
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(32.37f, 8.66f)
                verticalLineTo(61.53f)
                curveTo(32.37f, 64.69f, 34.95f, 67.25f, 38.13f, 67.25f)
                horizontalLineTo(86.3f)
                curveTo(86.3f, 67.25f, 82.04f, 67.05f, 82.04f, 61.38f)
                verticalLineTo(8.68f)
                curveTo(82.04f, 5.52f, 79.46f, 2.96f, 76.28f, 2.96f)
                lineTo(38.14f, 2.94f)
                curveTo(34.96f, 2.93f, 32.37f, 5.49f, 32.37f, 8.66f)
                close()
            }
            // First of four capsule bars, each drawn with the same color and alpha and painted
            // over the white shape. Successive bars sit 11.76 units apart vertically: 20.09 →
            // 31.85 → 43.61 → 55.37.
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.26f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // A capsule from x 39.16 to 75.39 and from y 15.26 to 20.09. Its height is 4.83,
                // so each semicircular end has a radius of about 2.42, as 41.59 − 39.16 shows.
                moveTo(72.96f, 20.09f)
                horizontalLineTo(41.59f)
                curveTo(40.25f, 20.09f, 39.16f, 19.01f, 39.16f, 17.67f)
                curveTo(39.16f, 16.34f, 40.25f, 15.26f, 41.59f, 15.26f)
                horizontalLineTo(72.96f)
                curveTo(74.3f, 15.26f, 75.39f, 16.34f, 75.39f, 17.67f)
                curveTo(75.39f, 19.0f, 74.3f, 20.09f, 72.96f, 20.09f)
                close()
            }
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.26f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Same length as the bar above, moved down by 11.76.
                moveTo(72.96f, 31.85f)
                horizontalLineTo(41.59f)
                curveTo(40.25f, 31.85f, 39.16f, 30.77f, 39.16f, 29.43f)
                curveTo(39.16f, 28.1f, 40.25f, 27.02f, 41.59f, 27.02f)
                horizontalLineTo(72.96f)
                curveTo(74.3f, 27.02f, 75.39f, 28.1f, 75.39f, 29.43f)
                curveTo(75.39f, 30.77f, 74.3f, 31.85f, 72.96f, 31.85f)
                close()
            }
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.26f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Shorter bar: its straight run stops at x 62.5 instead of 72.96, so its right end
                // reaches 64.93.
                moveTo(62.5f, 43.61f)
                horizontalLineTo(41.59f)
                curveTo(40.25f, 43.61f, 39.16f, 42.53f, 39.16f, 41.2f)
                curveTo(39.16f, 39.86f, 40.25f, 38.78f, 41.59f, 38.78f)
                horizontalLineTo(62.5f)
                curveTo(63.84f, 38.78f, 64.93f, 39.86f, 64.93f, 41.2f)
                curveTo(64.93f, 42.53f, 63.84f, 43.61f, 62.5f, 43.61f)
                close()
            }
            path(
                fill = SolidColor(Color(4279900698)),
                fillAlpha = 0.26f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Last bar, with the same short length as the one above it.
                moveTo(62.5f, 55.37f)
                horizontalLineTo(41.59f)
                curveTo(40.25f, 55.37f, 39.16f, 54.29f, 39.16f, 52.96f)
                curveTo(39.16f, 51.63f, 40.25f, 50.55f, 41.59f, 50.55f)
                horizontalLineTo(62.5f)
                curveTo(63.84f, 50.55f, 64.93f, 51.63f, 64.93f, 52.96f)
                curveTo(64.93f, 54.29f, 63.84f, 55.37f, 62.5f, 55.37f)
                close()
            }
        }.build()
        // Reads back the value the builder just stored. A mutable top-level var can't be
        // smart-cast after its null check, hence the non-null assertion.
        return _EmptyItem!!
    }
