/*
 * Builds, on first read, a 120 by 86 vector picture exposed as an extension property on AppIcons.
 * Paths are painted in the order they are added, so later paths cover earlier ones: a shadow
 * ellipse and two small dots come first, then a narrow right panel, a back sheet, a front sheet,
 * and finally four rounded bars on the front sheet. Several shapes are added twice with the same
 * outline, first opaque and then with a translucent tint or gradient, so the top layer blends only
 * with the opaque copy beneath it.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The lazy delegate runs the builder on the first read and returns the cached ImageVector after
 * that. LazyThreadSafetyMode.NONE takes no lock around that first build.
 */
public val AppIcons.EmptyItem1: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The default size equals the viewport, so at its default size one path unit draws as one dp.
    // Every coordinate below stays inside the 120 by 86 viewport.
    ImageVector.Builder(
        name = "EmptyItem1",
        defaultWidth = 120.0.dp,
        defaultHeight = 86.0.dp,
        viewportWidth = 120.0f,
        viewportHeight = 86.0f
    ).apply {
        // Shadow ellipse across the bottom, filled with a vertical gradient from y 86 (stop 0) up
        // to y 56 (stop 1). fillAlpha 0.5 further multiplies the alpha already in the gradient
        // colours.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(120.0f, 86.0f),
                end = Offset(120.0f, 56.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Four cubic quarter arcs approximate an ellipse centred at (60, 71) with radii 60 and
            // 15. Each control point sits about 0.552 of a radius from its end: 15 × 0.552 ≈ 8.28
            // gives y 79.28, and 60 × 0.552 ≈ 33.14 gives x 93.14.
            moveTo(120.0f, 71.0f)
            curveTo(120.0f, 79.28f, 93.14f, 86.0f, 60.0f, 86.0f)
            curveTo(26.86f, 86.0f, 0.0f, 79.28f, 0.0f, 71.0f)
            curveTo(0.0f, 62.72f, 26.86f, 56.0f, 60.0f, 56.0f)
            curveTo(93.14f, 56.0f, 120.0f, 62.72f, 120.0f, 71.0f)
            close()
        }
        // Small dot with the same gradient stops as the shadow, here spanning only the dot's own
        // height from y 26 to y 20.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(11.0f, 26.0f),
                end = Offset(11.0f, 20.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Circle of radius 3 around (8, 23), built like the ellipse: 3 × 0.552 ≈ 1.66 puts the
            // controls at 24.66 and 21.34.
            moveTo(11.0f, 23.0f)
            curveTo(11.0f, 24.66f, 9.66f, 26.0f, 8.0f, 26.0f)
            curveTo(6.34f, 26.0f, 5.0f, 24.66f, 5.0f, 23.0f)
            curveTo(5.0f, 21.34f, 6.34f, 20.0f, 8.0f, 20.0f)
            curveTo(9.66f, 20.0f, 11.0f, 21.34f, 11.0f, 23.0f)
            close()
        }
        // Second, larger dot near the top right, again with the gradient running bottom to top
        // across its own height of 9.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(105.0f, 9.0f),
                end = Offset(105.0f, 0.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // Circle of radius 4.5 around (100.5, 4.5). The controls lie 2.49 from each end, about
            // 0.552 × 4.5, and the circle touches the top edge of the viewport at y 0.
            moveTo(105.0f, 4.5f)
            curveTo(105.0f, 6.99f, 102.99f, 9.0f, 100.5f, 9.0f)
            curveTo(98.01f, 9.0f, 96.0f, 6.99f, 96.0f, 4.5f)
            curveTo(96.0f, 2.01f, 98.01f, 0.0f, 100.5f, 0.0f)
            curveTo(102.99f, 0.0f, 105.0f, 2.01f, 105.0f, 4.5f)
            close()
        }
        // Tinted copy of the narrow right panel, drawn at alpha 0.46 before the white copy that
        // follows. The white copy is shifted by (0.09, 1.37), so a strip about 1.37 tall of this
        // tint stays visible above it.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.46f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // The outline has a square left side at x 79.45 and rounded right corners whose curves
            // span about 5.7 units, from y 32.01 down to 65.88.
            moveTo(85.79f, 65.88f)
            horizontalLineTo(79.45f)
            verticalLineTo(32.01f)
            horizontalLineTo(85.79f)
            curveTo(88.96f, 32.01f, 91.52f, 34.56f, 91.52f, 37.71f)
            verticalLineTo(60.19f)
            curveTo(91.52f, 63.33f, 88.96f, 65.88f, 85.79f, 65.88f)
            close()
        }
        // Opaque white body of the panel. It must come before the gradient path below, because
        // that path is translucent and its look depends on what lies under it.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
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
        // Same outline as the white panel just above, so the diagonal gradient at alpha 0.3 shades
        // exactly that shape. Changing one outline without the other would let white or tint show
        // past the edge.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(75.16f, 38.65f),
                end = Offset(98.17f, 54.7f)
            ),
            fillAlpha = 0.3f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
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
        // White base of the back sheet. The tint path after it reuses this outline, so the 0.26
        // tint blends with white and not with the shadow or dots underneath.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            // The outline runs down the left edge from y 7.76 and round the bottom-left corner,
            // then along the bottom edge to x 84.92. A curve then turns back up to (80.65, 60.5),
            // forming a curled corner, and the right edge climbs to y 7.38. The top edge slopes
            // slightly, from y 1.62 to 1.6.
            moveTo(30.91f, 7.76f)
            verticalLineTo(60.65f)
            curveTo(30.91f, 63.84f, 33.49f, 66.42f, 36.68f, 66.42f)
            horizontalLineTo(84.92f)
            curveTo(84.92f, 66.42f, 80.65f, 66.21f, 80.65f, 60.5f)
            verticalLineTo(7.38f)
            curveTo(80.65f, 4.2f, 78.06f, 1.62f, 74.88f, 1.62f)
            lineTo(37.08f, 1.6f)
            curveTo(33.9f, 1.59f, 30.91f, 4.58f, 30.91f, 7.76f)
            close()
        }
        // Translucent tint over the white base. Its path commands match the base step for step,
        // which keeps the two edges aligned.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(30.91f, 7.76f)
            verticalLineTo(60.65f)
            curveTo(30.91f, 63.84f, 33.49f, 66.42f, 36.68f, 66.42f)
            horizontalLineTo(84.92f)
            curveTo(84.92f, 66.42f, 80.65f, 66.21f, 80.65f, 60.5f)
            verticalLineTo(7.38f)
            curveTo(80.65f, 4.2f, 78.06f, 1.62f, 74.88f, 1.62f)
            lineTo(37.08f, 1.6f)
            curveTo(33.9f, 1.59f, 30.91f, 4.58f, 30.91f, 7.76f)
            close()
        }
        // Front sheet, the same shape as the back sheet shifted by about (1.46, 0.83): for
        // example, x 30.91 becomes 32.37 and y 66.42 becomes 67.25. The back sheet's tint
        // therefore shows as thin strips along the left and top edges.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(32.37f, 8.65f)
            verticalLineTo(61.53f)
            curveTo(32.37f, 64.69f, 34.95f, 67.25f, 38.13f, 67.25f)
            horizontalLineTo(86.3f)
            curveTo(86.3f, 67.25f, 82.04f, 67.05f, 82.04f, 61.38f)
            verticalLineTo(8.68f)
            curveTo(82.04f, 5.52f, 79.46f, 2.96f, 76.28f, 2.96f)
            lineTo(38.14f, 2.94f)
            curveTo(34.96f, 2.93f, 32.37f, 5.49f, 32.37f, 8.65f)
            close()
        }
        // Diagonal gradient at alpha 0.2 from (12.81, 12.93) to (54.18, 80.84). It reuses the
        // front sheet's outline, so the shading stays inside that white shape.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(12.81f, 12.93f),
                end = Offset(54.18f, 80.84f)
            ),
            fillAlpha = 0.2f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(32.37f, 8.65f)
            verticalLineTo(61.53f)
            curveTo(32.37f, 64.69f, 34.95f, 67.25f, 38.13f, 67.25f)
            horizontalLineTo(86.3f)
            curveTo(86.3f, 67.25f, 82.04f, 67.05f, 82.04f, 61.38f)
            verticalLineTo(8.68f)
            curveTo(82.04f, 5.52f, 79.46f, 2.96f, 76.28f, 2.96f)
            lineTo(38.14f, 2.94f)
            curveTo(34.96f, 2.93f, 32.37f, 5.49f, 32.37f, 8.65f)
            close()
        }
        // First of four bars. Each bar is 4.83 tall with half-circle ends of radius about 2.42, so
        // the straight part runs from x 41.59 to 72.96 inside the 39.16 to 75.39 span.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(72.96f, 20.09f)
            horizontalLineTo(41.59f)
            curveTo(40.25f, 20.09f, 39.16f, 19.01f, 39.16f, 17.67f)
            curveTo(39.16f, 16.34f, 40.25f, 15.26f, 41.59f, 15.26f)
            horizontalLineTo(72.96f)
            curveTo(74.3f, 15.26f, 75.39f, 16.34f, 75.39f, 17.67f)
            curveTo(75.39f, 19.0f, 74.3f, 20.09f, 72.96f, 20.09f)
            close()
        }
        // Second bar, the same length, with its top 11.76 lower: 15.26 + 11.76 = 27.02.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(72.96f, 31.85f)
            horizontalLineTo(41.59f)
            curveTo(40.25f, 31.85f, 39.16f, 30.77f, 39.16f, 29.43f)
            curveTo(39.16f, 28.1f, 40.25f, 27.02f, 41.59f, 27.02f)
            horizontalLineTo(72.96f)
            curveTo(74.3f, 27.02f, 75.39f, 28.1f, 75.39f, 29.43f)
            curveTo(75.39f, 30.77f, 74.3f, 31.85f, 72.96f, 31.85f)
            close()
        }
        // The third bar is shorter, ending at x 64.93 instead of 75.39, a difference of 10.46. Its
        // top at 38.78 keeps the 11.76 step.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(62.5f, 43.61f)
            horizontalLineTo(41.59f)
            curveTo(40.25f, 43.61f, 39.16f, 42.53f, 39.16f, 41.2f)
            curveTo(39.16f, 39.86f, 40.25f, 38.78f, 41.59f, 38.78f)
            horizontalLineTo(62.5f)
            curveTo(63.84f, 38.78f, 64.93f, 39.86f, 64.93f, 41.2f)
            curveTo(64.93f, 42.53f, 63.84f, 43.61f, 62.5f, 43.61f)
            close()
        }
        // The last bar repeats the short length, with its top at 50.55, 11.77 below the previous
        // bar. It is painted last, so all four bars sit over the front sheet. Moving a bar means
        // shifting every y in its commands together.
        path(
            fill = SolidColor(Color(4279900698)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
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
}
