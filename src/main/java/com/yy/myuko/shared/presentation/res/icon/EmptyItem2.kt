/*
 * Builds one 120 by 86 dp vector picture on first read and hands the same ImageVector back on
 * every later read. The paths are painted in the order they are added, so each later path covers
 * the ones before it. Several shapes are drawn twice: first as an opaque white fill, then again
 * with the same outline in a see-through dark tone. The white base keeps the final shade the same
 * over any background, because nothing behind it shows through. The ring with two arms and the
 * rounded rectangle each appear as a back copy and a slightly shifted front copy, so only a thin
 * edge of the back copy stays visible.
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
 * The lazy delegate runs the builder once and caches the result. With LazyThreadSafetyMode.NONE no
 * lock is taken, so two threads reading it for the first time at once could each run the builder.
 */
val AppIcons.EmptyItem2: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The viewport matches the default size in dp, so at default size one path unit is one dp. At
    // any other size every coordinate below scales by the same factor.
    ImageVector.Builder(
        name = "EmptyItem2", defaultWidth = 120.0.dp, defaultHeight = 86.0.dp,
        viewportWidth = 120.0f, viewportHeight = 86.0f
    ).apply {
        // The gradient runs straight up from y 86 (stop 0) to y 56 (stop 1), so the top of the
        // ellipse is darker. Stop alphas 0x42 and 0x75 are about 0.26 and 0.46, and fillAlpha
        // halves them to about 0.13 at the bottom and 0.23 at the top.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A), 1.0f to Color(0x751A1A1A),
                start = Offset(120.0f, 86.0f), end = Offset(120.0f, 56.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // This is an ellipse centred at (60, 71) with radii 60 and 15, so it spans the full
            // viewport width. Each cubic draws one quarter. Its control offsets are 33.14 ≈ 0.5523
            // × 60 and 8.28 ≈ 0.5523 × 15, the usual factor for bending a cubic into a quarter
            // ellipse.
            moveTo(120.0f, 71.0f)
            curveTo(120.0f, 79.28f, 93.14f, 86.0f, 60.0f, 86.0f)
            curveTo(26.86f, 86.0f, 0.0f, 79.28f, 0.0f, 71.0f)
            curveTo(0.0f, 62.72f, 26.86f, 56.0f, 60.0f, 56.0f)
            curveTo(93.14f, 56.0f, 120.0f, 62.72f, 120.0f, 71.0f)
            close()
        }
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A), 1.0f to Color(0x751A1A1A),
                start = Offset(11.0f, 26.0f), end = Offset(11.0f, 20.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // This is a circle centred at (8, 23) with radius 3, where 1.66 ≈ 0.5523 × 3. The
            // gradient above covers exactly its height, from y 26 up to y 20.
            moveTo(11.0f, 23.0f)
            curveTo(11.0f, 24.66f, 9.66f, 26.0f, 8.0f, 26.0f)
            curveTo(6.34f, 26.0f, 5.0f, 24.66f, 5.0f, 23.0f)
            curveTo(5.0f, 21.34f, 6.34f, 20.0f, 8.0f, 20.0f)
            curveTo(9.66f, 20.0f, 11.0f, 21.34f, 11.0f, 23.0f)
            close()
        }
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A), 1.0f to Color(0x751A1A1A),
                start = Offset(105.0f, 9.0f), end = Offset(105.0f, 0.0f)
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // This is a circle centred at (100.5, 4.5) with radius 4.5 (2.49 ≈ 0.5523 × 4.5). Its
            // top touches the top of the viewport at y 0.
            moveTo(105.0f, 4.5f)
            curveTo(105.0f, 6.99f, 102.99f, 9.0f, 100.5f, 9.0f)
            curveTo(98.01f, 9.0f, 96.0f, 6.99f, 96.0f, 4.5f)
            curveTo(96.0f, 2.01f, 98.01f, 0.0f, 100.5f, 0.0f)
            curveTo(102.99f, 0.0f, 105.0f, 2.01f, 105.0f, 4.5f)
            close()
        }
        // EvenOdd is what cuts the hole. Points inside the inner circle lie within both contours
        // and so are left unfilled.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            pathFillType = PathFillType.EvenOdd
        ) {
            // The outer contour goes round a ring of radius about 6.44 centred at (60.97, 6.44).
            // On the way it takes a detour out to an arm ending near (91.32, 20.75) and another
            // ending near (29.46, 22.1). Each arm is about 2.9 units wide at its tip.
            moveTo(67.39f, 6.95f)
            lineTo(91.32f, 20.75f)
            lineTo(89.89f, 23.24f)
            lineTo(66.5f, 9.75f)
            curveTo(65.37f, 11.63f, 63.32f, 12.89f, 60.97f, 12.89f)
            curveTo(58.68f, 12.89f, 56.67f, 11.69f, 55.52f, 9.88f)
            lineTo(30.93f, 24.57f)
            lineTo(29.46f, 22.1f)
            lineTo(54.56f, 7.1f)
            curveTo(54.54f, 6.89f, 54.53f, 6.67f, 54.53f, 6.44f)
            curveTo(54.53f, 2.89f, 57.42f, 0.0f, 60.97f, 0.0f)
            curveTo(64.52f, 0.0f, 67.41f, 2.89f, 67.41f, 6.44f)
            curveTo(67.41f, 6.62f, 67.4f, 6.78f, 67.39f, 6.95f)
            close()
            // This second contour is a circle of radius about 3.57 around nearly the same centre.
            // It becomes the hole in the ring.
            moveTo(57.4f, 6.45f)
            curveTo(57.4f, 8.41f, 59.0f, 10.02f, 60.97f, 10.02f)
            curveTo(62.94f, 10.02f, 64.54f, 8.41f, 64.54f, 6.45f)
            curveTo(64.54f, 4.48f, 62.94f, 2.88f, 60.97f, 2.88f)
            curveTo(59.0f, 2.88f, 57.4f, 4.48f, 57.4f, 6.45f)
            close()
        }
        // The same outline is drawn again at 46% dark over the white. Per channel that gives 255 ×
        // 0.54 + 26 × 0.46 ≈ 150, a solid mid grey.
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.46f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.EvenOdd
        ) {
            moveTo(67.39f, 6.95f)
            lineTo(91.32f, 20.75f)
            lineTo(89.89f, 23.24f)
            lineTo(66.5f, 9.75f)
            curveTo(65.37f, 11.63f, 63.32f, 12.89f, 60.97f, 12.89f)
            curveTo(58.68f, 12.89f, 56.67f, 11.69f, 55.52f, 9.88f)
            lineTo(30.93f, 24.57f)
            lineTo(29.46f, 22.1f)
            lineTo(54.56f, 7.1f)
            curveTo(54.54f, 6.89f, 54.53f, 6.67f, 54.53f, 6.44f)
            curveTo(54.53f, 2.89f, 57.42f, 0.0f, 60.97f, 0.0f)
            curveTo(64.52f, 0.0f, 67.41f, 2.89f, 67.41f, 6.44f)
            curveTo(67.41f, 6.62f, 67.4f, 6.78f, 67.39f, 6.95f)
            close()
            moveTo(57.4f, 6.45f)
            curveTo(57.4f, 8.41f, 59.0f, 10.02f, 60.97f, 10.02f)
            curveTo(62.94f, 10.02f, 64.54f, 8.41f, 64.54f, 6.45f)
            curveTo(64.54f, 4.48f, 62.94f, 2.88f, 60.97f, 2.88f)
            curveTo(59.0f, 2.88f, 57.4f, 4.48f, 57.4f, 6.45f)
            close()
        }
        // The front copy of the ring is centred at (61.3, 7.22) with outer radius about 6.11, and
        // its arms stop short of the back copy's tips. Drawn after the back copy, it hides most of
        // it. Only a grey rim stays visible, mainly along the top of the ring and at the arm tips.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f,
            pathFillType = PathFillType.EvenOdd
        ) {
            moveTo(67.39f, 7.7f)
            lineTo(90.08f, 20.78f)
            lineTo(88.72f, 23.14f)
            lineTo(66.54f, 10.35f)
            curveTo(65.47f, 12.13f, 63.52f, 13.32f, 61.3f, 13.32f)
            curveTo(59.13f, 13.32f, 57.22f, 12.18f, 56.14f, 10.47f)
            lineTo(32.82f, 24.4f)
            lineTo(31.42f, 22.06f)
            lineTo(55.22f, 7.84f)
            curveTo(55.2f, 7.63f, 55.19f, 7.43f, 55.19f, 7.22f)
            curveTo(55.19f, 3.85f, 57.93f, 1.11f, 61.3f, 1.11f)
            curveTo(64.67f, 1.11f, 67.41f, 3.85f, 67.41f, 7.22f)
            curveTo(67.41f, 7.38f, 67.4f, 7.54f, 67.39f, 7.7f)
            close()
            moveTo(57.92f, 7.22f)
            curveTo(57.92f, 9.08f, 59.43f, 10.6f, 61.3f, 10.6f)
            curveTo(63.17f, 10.6f, 64.68f, 9.08f, 64.69f, 7.22f)
            curveTo(64.69f, 5.35f, 63.17f, 3.83f, 61.3f, 3.83f)
            curveTo(59.43f, 3.83f, 57.92f, 5.35f, 57.92f, 7.22f)
            close()
        }
        // The colour at each point follows where that point falls along the line between the two
        // offsets. For the ring centre that is about 0.38 of the way, giving a stop alpha near
        // 0.33, which fillAlpha 0.3 lowers to about 0.10.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A), 1.0f to Color(0x751A1A1A),
                start = Offset(10.14f, 4.73f), end = Offset(16.71f, 37.11f)
            ),
            fillAlpha = 0.3f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.EvenOdd
        ) {
            moveTo(67.39f, 7.7f)
            lineTo(90.08f, 20.78f)
            lineTo(88.72f, 23.14f)
            lineTo(66.54f, 10.35f)
            curveTo(65.47f, 12.13f, 63.52f, 13.32f, 61.3f, 13.32f)
            curveTo(59.13f, 13.32f, 57.22f, 12.18f, 56.14f, 10.47f)
            lineTo(32.82f, 24.4f)
            lineTo(31.42f, 22.06f)
            lineTo(55.22f, 7.84f)
            curveTo(55.2f, 7.63f, 55.19f, 7.43f, 55.19f, 7.22f)
            curveTo(55.19f, 3.85f, 57.93f, 1.11f, 61.3f, 1.11f)
            curveTo(64.67f, 1.11f, 67.41f, 3.85f, 67.41f, 7.22f)
            curveTo(67.41f, 7.38f, 67.4f, 7.54f, 67.39f, 7.7f)
            close()
            moveTo(57.92f, 7.22f)
            curveTo(57.92f, 9.08f, 59.43f, 10.6f, 61.3f, 10.6f)
            curveTo(63.17f, 10.6f, 64.68f, 9.08f, 64.69f, 7.22f)
            curveTo(64.69f, 5.35f, 63.17f, 3.83f, 61.3f, 3.83f)
            curveTo(59.43f, 3.83f, 57.92f, 5.35f, 57.92f, 7.22f)
            close()
        }
        // This is the back card, a rounded rectangle from (23, 16.15) to (95.95, 67.55) with
        // corner radius 8.4. Its control offset is 4.64 ≈ 0.5523 × 8.4.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f
        ) {
            moveTo(87.55f, 67.55f)
            horizontalLineTo(31.4f)
            curveTo(26.76f, 67.55f, 23.0f, 63.79f, 23.0f, 59.15f)
            verticalLineTo(24.55f)
            curveTo(23.0f, 19.91f, 26.76f, 16.15f, 31.4f, 16.15f)
            horizontalLineTo(87.55f)
            curveTo(92.19f, 16.15f, 95.95f, 19.91f, 95.95f, 24.55f)
            verticalLineTo(59.15f)
            curveTo(95.95f, 63.79f, 92.19f, 67.55f, 87.55f, 67.55f)
            close()
        }
        // A 26% dark layer over the white turns the back card a light grey of about 196 per
        // channel.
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
            moveTo(87.55f, 67.55f)
            horizontalLineTo(31.4f)
            curveTo(26.76f, 67.55f, 23.0f, 63.79f, 23.0f, 59.15f)
            verticalLineTo(24.55f)
            curveTo(23.0f, 19.91f, 26.76f, 16.15f, 31.4f, 16.15f)
            horizontalLineTo(87.55f)
            curveTo(92.19f, 16.15f, 95.95f, 19.91f, 95.95f, 24.55f)
            verticalLineTo(59.15f)
            curveTo(95.95f, 63.79f, 92.19f, 67.55f, 87.55f, 67.55f)
            close()
        }
        // The front card runs from (25.2, 18.12) to (97, 68) with corner radius about 6.83. It
        // covers the back card except for a strip about 2 units wide along the left and top edges,
        // which is where the grey shows.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1.0f
        ) {
            moveTo(90.17f, 68.0f)
            horizontalLineTo(32.04f)
            curveTo(28.26f, 68.0f, 25.2f, 64.94f, 25.2f, 61.17f)
            verticalLineTo(24.95f)
            curveTo(25.2f, 21.18f, 28.26f, 18.12f, 32.04f, 18.12f)
            horizontalLineTo(90.17f)
            curveTo(93.94f, 18.12f, 97.0f, 21.18f, 97.0f, 24.95f)
            verticalLineTo(61.17f)
            curveTo(97.0f, 64.94f, 93.94f, 68.0f, 90.17f, 68.0f)
            close()
        }
        // Both gradient ends lie outside the card to its left. Compose's default clamp mode gives
        // points beyond an end that end's colour, so the whole card takes tones from partway along
        // the ramp, dimmed further by fillAlpha 0.2.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A), 1.0f to Color(0x751A1A1A),
                start = Offset(-0.85f, 25.87f), end = Offset(21.92f, 90.01f)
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
            moveTo(90.17f, 68.0f)
            horizontalLineTo(32.04f)
            curveTo(28.26f, 68.0f, 25.2f, 64.94f, 25.2f, 61.17f)
            verticalLineTo(24.95f)
            curveTo(25.2f, 21.18f, 28.26f, 18.12f, 32.04f, 18.12f)
            horizontalLineTo(90.17f)
            curveTo(93.94f, 18.12f, 97.0f, 21.18f, 97.0f, 24.95f)
            verticalLineTo(61.17f)
            curveTo(97.0f, 64.94f, 93.94f, 68.0f, 90.17f, 68.0f)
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
            // This is the shorter bar, a pill from x 35.03 to 72.26 and y 33.3 to 38.76. Its end
            // radius of 2.73 is half its height, so each end is a half circle made of two curves.
            // It has no white base of its own, since the opaque front card is already underneath.
            moveTo(69.54f, 38.76f)
            horizontalLineTo(37.76f)
            curveTo(36.25f, 38.76f, 35.03f, 37.53f, 35.03f, 36.03f)
            curveTo(35.03f, 34.52f, 36.25f, 33.3f, 37.76f, 33.3f)
            horizontalLineTo(69.54f)
            curveTo(71.04f, 33.3f, 72.26f, 34.52f, 72.26f, 36.03f)
            curveTo(72.26f, 37.53f, 71.04f, 38.76f, 69.54f, 38.76f)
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
            // This is the longer bar, reaching x 85.1 with height 5.83 and end radius about 2.92.
            // Both bars start at the same left edge x 35.03, so they line up on the left.
            moveTo(82.19f, 54.37f)
            horizontalLineTo(37.94f)
            curveTo(36.33f, 54.37f, 35.03f, 53.06f, 35.03f, 51.45f)
            curveTo(35.03f, 49.85f, 36.33f, 48.54f, 37.94f, 48.54f)
            horizontalLineTo(82.19f)
            curveTo(83.8f, 48.54f, 85.1f, 49.85f, 85.1f, 51.45f)
            curveTo(85.1f, 53.06f, 83.8f, 54.37f, 82.19f, 54.37f)
            close()
        }
    }.build()
}
