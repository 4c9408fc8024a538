/*
 * Builds a 120 by 86 vector illustration once, on first read, and hands the same ImageVector to
 * every later reader of AppIcons.EmptyPlaceholder. The picture is a stack of filled paths painted
 * in the order they are added, so each later path covers the ones before it. The first path is a
 * floor shadow and two paths are small floating circles. The rest are a lid-like shape, an oval, a
 * board with its top rim, and a three-part signal glyph. Several shapes are added twice with the
 * same geometry, first opaque white and then with a translucent dark gradient, which gives them
 * shading.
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
import kotlin.LazyThreadSafetyMode

/**
 * The AppIcons receiver only places the icon under AppIcons; the body never reads it, hence the
 * suppression. LazyThreadSafetyMode.NONE means the lazy value has no locking, so the rule it
 * relies on is that the first read happens on one thread, such as the composition thread.
 */
@Suppress("UnusedReceiverParameter")
val AppIcons.EmptyPlaceholder: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The viewport equals the default size, so at default size one viewport unit is one dp;
    // scaling the icon keeps its 120:86 ratio unless the caller stretches it.
    ImageVector.Builder(
        name = "EmptyPlaceholder",
        defaultWidth = 120.dp,
        defaultHeight = 86.dp,
        viewportWidth = 120f,
        viewportHeight = 86f
    ).apply {
        // 阴影
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(120f, 86f),
                end = Offset(120f, 56f)
            ),
            fillAlpha = 0.4f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // The four cubic curves approximate an ellipse centred at (60, 71) with radii 60 and
            // 15, using the usual 0.552 control factor: 15 × 0.552 ≈ 8.28 gives 79.28 and 62.72,
            // and 60 × 0.552 ≈ 33.14 gives 93.14 and 26.86. The gradient runs from y 86 up to y
            // 56, so the 0x42-alpha stop sits at the bottom edge and the 0x75 stop at the top.
            // Both are then scaled by fillAlpha 0.4.
            moveTo(120f, 71f)
            curveTo(120f, 79.28f, 93.14f, 86f, 60f, 86f)
            curveTo(26.86f, 86f, 0f, 79.28f, 0f, 71f)
            curveTo(0f, 62.72f, 26.86f, 56f, 60f, 56f)
            curveTo(93.14f, 56f, 120f, 62.72f, 120f, 71f)
            close()
        }
        // 球球
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(11f, 26f),
                end = Offset(11f, 20f)
            ),
            fillAlpha = 0.4f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // A circle of radius 3 centred at (8, 23), built the same way: 3 × 0.552 ≈ 1.66 gives
            // the control offsets 24.66 and 21.34.
            moveTo(11f, 23f)
            curveTo(11f, 24.66f, 9.66f, 26f, 8f, 26f)
            curveTo(6.34f, 26f, 5f, 24.66f, 5f, 23f)
            curveTo(5f, 21.34f, 6.34f, 20f, 8f, 20f)
            curveTo(9.66f, 20f, 11f, 21.34f, 11f, 23f)
            close()
        }
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(105f, 9f),
                end = Offset(105f, 0f)
            ),
            fillAlpha = 0.4f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // A circle of radius 4.5 centred at (100.5, 4.5): 4.5 × 0.552 ≈ 2.49 gives control
            // points at 6.99 and 2.01. Its gradient spans only the circle's own height, from y 9
            // to y 0.
            moveTo(105f, 4.5f)
            curveTo(105f, 6.99f, 102.99f, 9f, 100.5f, 9f)
            curveTo(98.01f, 9f, 96f, 6.99f, 96f, 4.5f)
            curveTo(96f, 2.01f, 98.01f, 0f, 100.5f, 0f)
            curveTo(102.99f, 0f, 105f, 2.01f, 105f, 4.5f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.46f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // A round head of radius about 1.83 centred near (85.6, 1.83) with a short tail. The
            // three line segments run down to (84.39, 6.94) and back before the last curve closes
            // the head.
            moveTo(85.6f, 0f)
            curveTo(86.61f, 0f, 87.43f, 0.82f, 87.43f, 1.83f)
            curveTo(87.43f, 2.84f, 86.61f, 3.65f, 85.6f, 3.65f)
            curveTo(85.56f, 3.65f, 85.53f, 3.65f, 85.49f, 3.65f)
            lineTo(84.39f, 6.94f)
            lineTo(83.15f, 5.94f)
            lineTo(84.36f, 3.17f)
            curveTo(84.0f, 2.83f, 83.77f, 2.36f, 83.77f, 1.83f)
            curveTo(83.77f, 0.82f, 84.59f, 0f, 85.6f, 0f)
            close()
        }
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // The control points repeat the start and end points, so each end of the three curves
            // has a sharp corner. The closed outline is a pointed, lid-like shape spanning x 61.69
            // to about 95.
            moveTo(61.69f, 12.87f)
            curveTo(61.69f, 12.87f, 70.25f, -0.44f, 85.0f, 5.35f)
            curveTo(99.75f, 11.13f, 93.84f, 25.89f, 93.84f, 25.89f)
            curveTo(93.84f, 25.89f, 82.69f, 15.93f, 61.69f, 12.87f)
            close()
        }
        // Same outline as the white shape just above, redrawn with a diagonal gradient at 0.2
        // alpha. The white path underneath keeps the shape opaque, and this one only darkens it;
        // reordering the two would let the white hide the shading.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(49.6f, 7.31f),
                end = Offset(59.25f, 35.9f)
            ),
            fillAlpha = 0.2f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            moveTo(61.69f, 12.87f)
            curveTo(61.69f, 12.87f, 70.25f, -0.44f, 85.0f, 5.35f)
            curveTo(99.75f, 11.13f, 93.84f, 25.89f, 93.84f, 25.89f)
            curveTo(93.84f, 25.89f, 82.69f, 15.93f, 61.69f, 12.87f)
            close()
        }
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // An ellipse tilted along the line from (46.68, 14.09) to (103.82, 32.87), filled
            // opaque white as the base for the two tints that follow.
            moveTo(103.82f, 32.87f)
            curveTo(101.94f, 38.58f, 87.63f, 39.0f, 71.86f, 33.82f)
            curveTo(56.08f, 28.63f, 44.81f, 19.8f, 46.68f, 14.09f)
            curveTo(48.56f, 8.39f, 62.87f, 7.96f, 78.65f, 13.15f)
            curveTo(94.42f, 18.33f, 105.7f, 27.16f, 103.82f, 32.87f)
            close()
        }
        // 阴影
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.04f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // The exact outline of the white ellipse again, tinted at only 0.04 alpha.
            moveTo(103.82f, 32.87f)
            curveTo(101.94f, 38.58f, 87.63f, 39.0f, 71.86f, 33.82f)
            curveTo(56.08f, 28.63f, 44.81f, 19.8f, 46.68f, 14.09f)
            curveTo(48.56f, 8.39f, 62.87f, 7.96f, 78.65f, 13.15f)
            curveTo(94.42f, 18.33f, 105.7f, 27.16f, 103.82f, 32.87f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // Every point is the ellipse above shifted by about (-0.34, +0.83); for example 103.82
            // → 103.48 and 32.87 → 33.7. At 0.26 alpha this offset copy covers most of the ellipse
            // and leaves a thin strip of the lighter fill along its upper edge.
            moveTo(103.48f, 33.7f)
            curveTo(101.61f, 39.41f, 87.3f, 39.83f, 71.52f, 34.65f)
            curveTo(55.74f, 29.46f, 44.47f, 20.63f, 46.35f, 14.93f)
            curveTo(48.22f, 9.22f, 62.53f, 8.8f, 78.31f, 13.98f)
            curveTo(94.09f, 19.16f, 105.36f, 28.0f, 103.48f, 33.7f)
            close()
        }
        // 板板
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // A four-sided board. Its corner (95.1, 31.11) is also the start point of the rim
            // ellipse that follows, and (54.89, 17.35) lies close to that ellipse's far end, so
            // moving one shape means moving the other. The last lineTo already returns to the
            // start, so close() adds no visible edge.
            moveTo(18.31f, 64.92f)
            lineTo(54.89f, 17.35f)
            lineTo(95.1f, 31.11f)
            lineTo(84.11f, 80.28f)
            lineTo(18.31f, 64.92f)
            close()
        }
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // The opening ellipse on top of the board, tilted from about (54.63, 17.81) to (95.1,
            // 31.11). It is drawn after the board, so it sits on top of the board's upper corners.
            moveTo(95.1f, 31.11f)
            curveTo(94.06f, 34.28f, 84.16f, 33.87f, 72.98f, 30.2f)
            curveTo(61.8f, 26.52f, 53.59f, 20.98f, 54.63f, 17.81f)
            curveTo(55.67f, 14.65f, 65.57f, 15.06f, 76.75f, 18.73f)
            curveTo(87.92f, 22.41f, 96.14f, 27.95f, 95.1f, 31.11f)
            close()
        }
        // Shades the rim ellipse with the same geometry and a 0.2-alpha gradient, as with the
        // lid-like shape.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(39.79f, 18.41f),
                end = Offset(45.14f, 42.66f)
            ),
            fillAlpha = 0.2f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            moveTo(95.1f, 31.11f)
            curveTo(94.06f, 34.28f, 84.16f, 33.87f, 72.98f, 30.2f)
            curveTo(61.8f, 26.52f, 53.59f, 20.98f, 54.63f, 17.81f)
            curveTo(55.67f, 14.65f, 65.57f, 15.06f, 76.75f, 18.73f)
            curveTo(87.92f, 22.41f, 96.14f, 27.95f, 95.1f, 31.11f)
            close()
        }
        // Dot with two arcs above it
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.EvenOdd
        ) {
            // The first subpath is the dot, a circle of radius about 3.68 centred at (61.95,
            // 62.08): 3.68 × 0.552 ≈ 2.03 gives the control point at 60.05. Under EvenOdd, any
            // area covered by two subpaths is left unfilled, so the dot and the two arcs must stay
            // apart for all three to show.
            moveTo(61.95f, 58.4f)
            curveTo(63.98f, 58.4f, 65.63f, 60.05f, 65.63f, 62.08f)
            curveTo(65.63f, 64.12f, 63.98f, 65.76f, 61.95f, 65.76f)
            curveTo(59.91f, 65.76f, 58.26f, 64.12f, 58.26f, 62.08f)
            curveTo(58.26f, 60.05f, 59.91f, 58.4f, 61.95f, 58.4f)
            close()
            // The inner arc is a band about 4.85 units thick, from y 47.73 down to 52.58 at its
            // centre line. The short curves at each end round it off instead of cutting it square.
            moveTo(61.94f, 47.73f)
            curveTo(67.41f, 47.73f, 72.33f, 50.77f, 74.78f, 55.66f)
            curveTo(75.38f, 56.86f, 74.89f, 58.32f, 73.7f, 58.92f)
            curveTo(73.35f, 59.09f, 72.98f, 59.17f, 72.61f, 59.17f)
            curveTo(71.72f, 59.17f, 70.87f, 58.68f, 70.44f, 57.83f)
            curveTo(68.82f, 54.6f, 65.56f, 52.59f, 61.95f, 52.58f)
            curveTo(59.75f, 52.58f, 57.6f, 53.36f, 55.91f, 54.75f)
            curveTo(54.87f, 55.61f, 53.34f, 55.46f, 52.49f, 54.43f)
            curveTo(51.64f, 53.39f, 51.78f, 51.86f, 52.81f, 51.01f)
            curveTo(55.38f, 48.9f, 58.62f, 47.73f, 61.94f, 47.73f)
            close()
            // The outer arc is built the same way with a wider radius. Its band runs from y 39.38
            // to 44.24 and reaches x 81.75 on the right and x 47.02 on the left.
            moveTo(61.94f, 39.38f)
            curveTo(70.15f, 39.38f, 77.74f, 43.83f, 81.75f, 50.99f)
            curveTo(82.41f, 52.16f, 81.99f, 53.64f, 80.82f, 54.3f)
            curveTo(80.45f, 54.51f, 80.04f, 54.61f, 79.64f, 54.61f)
            curveTo(78.79f, 54.61f, 77.97f, 54.16f, 77.52f, 53.37f)
            curveTo(74.36f, 47.73f, 68.39f, 44.24f, 61.94f, 44.24f)
            curveTo(58.04f, 44.24f, 54.33f, 45.47f, 51.22f, 47.81f)
            curveTo(50.15f, 48.62f, 48.63f, 48.4f, 47.83f, 47.33f)
            curveTo(47.02f, 46.26f, 47.24f, 44.74f, 48.3f, 43.94f)
            curveTo(52.26f, 40.96f, 56.98f, 39.38f, 61.94f, 39.38f)
            close()
        }
    }.build()
}
