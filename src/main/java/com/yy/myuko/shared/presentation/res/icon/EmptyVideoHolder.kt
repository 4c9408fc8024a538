/*
 * Builds, once and on demand, a 120 by 86 vector image in greys and white: a soft elliptical
 * shadow along the bottom, two small dots, two rounded tabs on top of a rounded body with a
 * tapered side piece, and a circle holding a right-pointing triangle. The paths are painted
 * strictly in the order they are added, so each later path covers the earlier ones where they
 * overlap. Most shapes are added twice with the same outline, first in opaque white and then with
 * a translucent dark fill. The visible shade therefore comes from dark over white, and whatever is
 * behind the image does not show through those shapes. The result is exposed as an extension
 * property on AppIcons.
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
 * The lazy delegate runs the builder on first read and keeps the resulting ImageVector for later
 * reads. With LazyThreadSafetyMode.NONE there is no locking, so first reads from several threads
 * at once may each run the builder.
 */
val AppIcons.EmptyVideoHolder: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // The viewport matches the default size, so one path unit is one dp when drawn at 120 by 86
    // dp. Drawing at another size scales all the coordinates below together.
    ImageVector.Builder(
        name = "EmptyVideoHolder",
        defaultWidth = 120.dp,
        defaultHeight = 86.dp,
        viewportWidth = 120f,
        viewportHeight = 86f,
    ).apply {
        // Shadow ellipse centred at (60, 71) with radii 60 and 15, so it spans the full width and
        // y 56 to 86. The gradient runs from its bottom edge (86) to its top edge (56), from the
        // lower-alpha 0x42 stop to the higher-alpha 0x75 stop, and fillAlpha 0.5 halves both.
        // Because stroke is null, the stroke width, cap, join and miter values here and in every
        // path below have no visible effect.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(120f, 86f),
                end = Offset(120f, 56f),
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // Each of the four cubics draws a quarter ellipse, with control points about 0.552 of
            // the radius from each end. For example, horizontally 93.14 − 60 = 33.14 and 33.14 /
            // 60 ≈ 0.552; vertically 79.28 − 71 = 8.28 and 8.28 / 15 ≈ 0.552.
            moveTo(120f, 71f)
            curveTo(120f, 79.28f, 93.14f, 86f, 60f, 86f)
            curveTo(26.86f, 86f, 0f, 79.28f, 0f, 71f)
            curveTo(0f, 62.72f, 26.86f, 56f, 60f, 56f)
            curveTo(93.14f, 56f, 120f, 62.72f, 120f, 71f)
            close()
        }
        // Same four-quarter construction as the shadow: a circle centred at (8, 23) with radius 3,
        // where 1.66 / 3 ≈ 0.553 gives the control offset. The gradient spans y 26 to 20, exactly
        // the circle's height.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(11f, 26f),
                end = Offset(11f, 20f),
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(11f, 23f)
            curveTo(11f, 24.66f, 9.66f, 26f, 8f, 26f)
            curveTo(6.34f, 26f, 5f, 24.66f, 5f, 23f)
            curveTo(5f, 21.34f, 6.34f, 20f, 8f, 20f)
            curveTo(9.66f, 20f, 11f, 21.34f, 11f, 23f)
            close()
        }
        // A larger dot centred at (100.5, 4.5) with radius 4.5, near the top right corner. Its
        // gradient again spans its own height, y 9 to 0.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(105f, 9f),
                end = Offset(105f, 0f),
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(105f, 4.5f)
            curveTo(105f, 6.99f, 102.99f, 9f, 100.5f, 9f)
            curveTo(98.01f, 9f, 96f, 6.99f, 96f, 4.5f)
            curveTo(96f, 2.01f, 98.01f, 0f, 100.5f, 0f)
            curveTo(102.99f, 0f, 105f, 2.01f, 105f, 4.5f)
            close()
        }
        // Two rounded tabs side by side, at x 23.14 to 39.75 and 42.83 to 59.43, from y 7 down to
        // 13.45. They are drawn before the body, whose straight top edge is at y 12.28, so the
        // body added later hides their lower strip and only the rounded tops stay visible. This
        // white layer gives the translucent grey copy that follows an opaque base.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // Each tab is one closed subpath: round top-right corner, straight side down to 13.45,
            // across the bottom, up the left side, round top-left corner, and back along the top.
            // The two subpaths do not overlap, so the default fill type fills both fully.
            moveTo(35.76f, 7f)
            curveTo(37.96f, 7f, 39.75f, 8.77f, 39.75f, 10.95f)
            verticalLineTo(13.45f)
            horizontalLineTo(23.14f)
            verticalLineTo(11.91f)
            curveTo(23.14f, 9.2f, 25.37f, 7f, 28.11f, 7f)
            horizontalLineTo(35.76f)
            close()
            moveTo(55.44f, 7f)
            curveTo(57.65f, 7f, 59.43f, 8.77f, 59.43f, 10.95f)
            verticalLineTo(13.45f)
            horizontalLineTo(42.83f)
            verticalLineTo(11.91f)
            curveTo(42.83f, 9.2f, 45.05f, 7f, 47.79f, 7f)
            horizontalLineTo(55.44f)
            close()
        }
        // Exact copy of the tab outline above, filled with the dark grey at alpha 0.46; over the
        // white base this gives the tabs their darker shade.
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.46f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(35.76f, 7f)
            curveTo(37.96f, 7f, 39.75f, 8.77f, 39.75f, 10.95f)
            verticalLineTo(13.45f)
            horizontalLineTo(23.14f)
            verticalLineTo(11.91f)
            curveTo(23.14f, 9.2f, 25.37f, 7f, 28.11f, 7f)
            horizontalLineTo(35.76f)
            close()
            moveTo(55.44f, 7f)
            curveTo(57.65f, 7f, 59.43f, 8.77f, 59.43f, 10.95f)
            verticalLineTo(13.45f)
            horizontalLineTo(42.83f)
            verticalLineTo(11.91f)
            curveTo(42.83f, 9.2f, 45.05f, 7f, 47.79f, 7f)
            horizontalLineTo(55.44f)
            close()
        }
        // A second pair of tabs, shifted about 1 unit down and right (y 7.95 to 14.4), drawn in
        // white over the first pair. The first pair therefore shows only as a darker rim along the
        // top and left edges of these tabs.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(36.02f, 7.95f)
            curveTo(38.23f, 7.95f, 40.01f, 9.72f, 40.01f, 11.9f)
            verticalLineTo(14.4f)
            horizontalLineTo(24.56f)
            verticalLineTo(11.9f)
            curveTo(24.56f, 9.72f, 26.35f, 7.95f, 28.56f, 7.95f)
            horizontalLineTo(36.02f)
            close()
            moveTo(55.67f, 7.95f)
            curveTo(57.88f, 7.95f, 59.67f, 9.72f, 59.67f, 11.9f)
            verticalLineTo(14.4f)
            horizontalLineTo(44.21f)
            verticalLineTo(11.9f)
            curveTo(44.21f, 9.72f, 46f, 7.95f, 48.21f, 7.95f)
            horizontalLineTo(55.67f)
            close()
        }
        // Same outline as the white tabs above, tinted with a gradient at alpha 0.3. The gradient
        // line from (11.83, 8.95) to (12.7, 18.21) lies left of the tabs and is nearly vertical,
        // so the colour varies mainly with y. Points past either end take that end's colour under
        // the default clamp tiling.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(11.83f, 8.95f),
                end = Offset(12.7f, 18.21f),
            ),
            fillAlpha = 0.3f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(36.02f, 7.95f)
            curveTo(38.23f, 7.95f, 40.01f, 9.72f, 40.01f, 11.9f)
            verticalLineTo(14.4f)
            horizontalLineTo(24.56f)
            verticalLineTo(11.9f)
            curveTo(24.56f, 9.72f, 26.35f, 7.95f, 28.56f, 7.95f)
            horizontalLineTo(36.02f)
            close()
            moveTo(55.67f, 7.95f)
            curveTo(57.88f, 7.95f, 59.67f, 9.72f, 59.67f, 11.9f)
            verticalLineTo(14.4f)
            horizontalLineTo(44.21f)
            verticalLineTo(11.9f)
            curveTo(44.21f, 9.72f, 46f, 7.95f, 48.21f, 7.95f)
            horizontalLineTo(55.67f)
            close()
        }
        // Body outline in white: a rounded rectangle from x 16 to 86.69 and y 12.28 to 67. On its
        // right it joins a tapered side piece that widens out to x 105.92 and spans y 17.12 to
        // 60.74.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            // The path runs from the top edge: top-right corner, down to y 24.93, diagonally out
            // to the side piece, round its right end, diagonally back to (86.69, 52.93), then
            // down, around the bottom-right corner, along the bottom, up the left side and round
            // the top-left corner.
            moveTo(76.9f, 12.28f)
            curveTo(82.31f, 12.28f, 86.69f, 16.61f, 86.69f, 21.96f)
            verticalLineTo(24.93f)
            lineTo(101.13f, 17.12f)
            curveTo(103.26f, 15.97f, 105.92f, 17.41f, 105.92f, 19.71f)
            verticalLineTo(58.15f)
            curveTo(105.92f, 60.45f, 103.26f, 61.89f, 101.13f, 60.74f)
            lineTo(86.69f, 52.93f)
            verticalLineTo(57.32f)
            curveTo(86.69f, 62.66f, 82.31f, 67f, 76.9f, 67f)
            horizontalLineTo(25.79f)
            curveTo(20.38f, 67f, 16f, 62.67f, 16f, 57.32f)
            verticalLineTo(21.96f)
            curveTo(16f, 16.61f, 20.38f, 12.28f, 25.79f, 12.28f)
            horizontalLineTo(76.9f)
            close()
        }
        // Same body outline tinted dark at alpha 0.26. Wherever later layers leave it uncovered,
        // this shade remains, for example the rim between this outline and the lighter inner panel
        // drawn below.
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(76.9f, 12.28f)
            curveTo(82.31f, 12.28f, 86.69f, 16.61f, 86.69f, 21.96f)
            verticalLineTo(24.93f)
            lineTo(101.13f, 17.12f)
            curveTo(103.26f, 15.97f, 105.92f, 17.41f, 105.92f, 19.71f)
            verticalLineTo(58.15f)
            curveTo(105.92f, 60.45f, 103.26f, 61.89f, 101.13f, 60.74f)
            lineTo(86.69f, 52.93f)
            verticalLineTo(57.32f)
            curveTo(86.69f, 62.66f, 82.31f, 67f, 76.9f, 67f)
            horizontalLineTo(25.79f)
            curveTo(20.38f, 67f, 16f, 62.67f, 16f, 57.32f)
            verticalLineTo(21.96f)
            curveTo(16f, 16.61f, 20.38f, 12.28f, 25.79f, 12.28f)
            horizontalLineTo(76.9f)
            close()
        }
        // White side piece from x 86.56 to 106, drawn on top of the body's own side section (86.69
        // to 105.92) and slightly wider than it. Its tilted edges run from (101.47, 18.65) in to
        // (86.56, 27.16), and from (86.56, 53.76) back out to (101.47, 62.27).
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(101.47f, 18.65f)
            lineTo(86.56f, 27.16f)
            verticalLineTo(53.76f)
            lineTo(101.47f, 62.27f)
            curveTo(103.48f, 63.42f, 106f, 61.98f, 106f, 59.68f)
            verticalLineTo(21.24f)
            curveTo(106f, 18.93f, 103.48f, 17.5f, 101.47f, 18.65f)
            close()
        }
        // Gradient copy of the side piece at alpha 0.3. The gradient runs diagonally from (79.51,
        // 25.15) to (111.29, 52.37), toward the darker stop, so the piece darkens toward its lower
        // right.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(79.51f, 25.15f),
                end = Offset(111.29f, 52.37f),
            ),
            fillAlpha = 0.3f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(101.47f, 18.65f)
            lineTo(86.56f, 27.16f)
            verticalLineTo(53.76f)
            lineTo(101.47f, 62.27f)
            curveTo(103.48f, 63.42f, 106f, 61.98f, 106f, 59.68f)
            verticalLineTo(21.24f)
            curveTo(106f, 18.93f, 103.48f, 17.5f, 101.47f, 18.65f)
            close()
        }
        // White inner panel, a rounded rectangle from x 18.67 to 87.79 and y 14.38 to 67. It
        // starts inside the body's left and top edges, leaving a rim of the body tint there. It
        // shares the body's bottom edge at y 67 and runs about 1.1 units past the body's straight
        // right edge, over the joint with the side piece.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(80.11f, 67f)
            horizontalLineTo(26.35f)
            curveTo(22.11f, 67f, 18.67f, 63.6f, 18.67f, 59.4f)
            verticalLineTo(21.98f)
            curveTo(18.67f, 17.78f, 22.11f, 14.38f, 26.35f, 14.38f)
            horizontalLineTo(80.11f)
            curveTo(84.35f, 14.38f, 87.79f, 17.78f, 87.79f, 21.98f)
            verticalLineTo(59.4f)
            curveTo(87.79f, 63.6f, 84.35f, 67f, 80.11f, 67f)
            close()
        }
        // Gradient copy of the panel at alpha 0.2, with a line that starts outside the viewport.
        // Projecting onto it, the panel's top-left corner (18.67, 14.38) lands at about 0.02 of
        // the way along and its bottom-right corner (87.79, 67) at about 1.06. The panel therefore
        // darkens toward the lower right, and only that corner is clamped to the end colour.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(-6.41f, 22.56f),
                end = Offset(19.32f, 88.73f),
            ),
            fillAlpha = 0.2f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(80.11f, 67f)
            horizontalLineTo(26.35f)
            curveTo(22.11f, 67f, 18.67f, 63.6f, 18.67f, 59.4f)
            verticalLineTo(21.98f)
            curveTo(18.67f, 17.78f, 22.11f, 14.38f, 26.35f, 14.38f)
            horizontalLineTo(80.11f)
            curveTo(84.35f, 14.38f, 87.79f, 17.78f, 87.79f, 21.98f)
            verticalLineTo(59.4f)
            curveTo(87.79f, 63.6f, 84.35f, 67f, 80.11f, 67f)
            close()
        }
        // Ellipse with radii 17.01 and 16.82, starting at (36.17, 40.27) and spanning 34.02 units,
        // so its centre is (53.18, 40.27). It is dark at alpha 0.26, drawn directly over the
        // panel's white with no white base of its own.
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(36.17f, 40.27f)
            // An arc whose end equals its start is dropped, so a single arc cannot return to its
            // own start point. The ellipse is therefore built from two half arcs: this one moves
            // +34.02 in x, exactly twice the x radius, and the next moves back by −34.02. With the
            // same flags, the two halves fall on opposite sides of the chord.
            arcToRelative(
                17.01f,
                16.82f,
                0f,
                isMoreThanHalf = true,
                isPositiveArc = false,
                34.02f,
                0f,
            )
            arcToRelative(
                17.01f,
                16.82f,
                0f,
                isMoreThanHalf = true,
                isPositiveArc = false,
                -34.02f,
                0f,
            )
            close()
        }
        // Small ellipse near the panel's top right, starting at (72.61, 23.17) and 7.59 units
        // wide. Because 7.59 / 2 = 3.795 exceeds the 3.79 x radius, the arc rules scale the radii
        // up slightly so the endpoints still fit, giving a centre near (76.41, 23.17). Its
        // vertical gradient from y 26.92 to 19.41 matches 23.17 ± 3.75, its bottom to its top.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(80.2f, 26.92f),
                end = Offset(80.2f, 19.41f),
            ),
            fillAlpha = 0.5f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(72.61f, 23.17f)
            arcToRelative(
                3.79f,
                3.75f,
                0f,
                isMoreThanHalf = true,
                isPositiveArc = false,
                7.59f,
                0f,
            )
            arcToRelative(
                3.79f,
                3.75f,
                0f,
                isMoreThanHalf = true,
                isPositiveArc = false,
                -7.59f,
                0f,
            )
            close()
        }
        // Right-pointing triangle with rounded corners, drawn in white over the dark ellipse. It
        // has a flat left edge at x 46.87 from y 33.28 to 47.49 and two edges meeting near x 63.4.
        // Its tip is centred at y 40.39, about 0.12 below the ellipse centre.
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(62.07f, 37.94f)
            lineTo(51.57f, 30.83f)
            curveTo(49.57f, 29.48f, 46.87f, 30.89f, 46.87f, 33.28f)
            verticalLineTo(47.49f)
            curveTo(46.87f, 49.88f, 49.57f, 51.29f, 51.57f, 49.95f)
            lineTo(62.07f, 42.84f)
            curveTo(63.82f, 41.66f, 63.82f, 39.12f, 62.07f, 37.94f)
            close()
        }
        // Gradient copy of the triangle at alpha 0.2, running from upper left (40.88, 33.44) to
        // lower right (53.99, 54.46), so its lower part reads slightly darker. As the last path,
        // it is painted above everything else.
        path(
            fill = Brush.linearGradient(
                0.0f to Color(0x421A1A1A),
                1.0f to Color(0x751A1A1A),
                start = Offset(40.88f, 33.44f),
                end = Offset(53.99f, 54.46f),
            ),
            fillAlpha = 0.2f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = DefaultFillType,
        ) {
            moveTo(62.07f, 37.94f)
            lineTo(51.57f, 30.83f)
            curveTo(49.57f, 29.48f, 46.87f, 30.89f, 46.87f, 33.28f)
            verticalLineTo(47.49f)
            curveTo(46.87f, 49.88f, 49.57f, 51.29f, 51.57f, 49.95f)
            lineTo(62.07f, 42.84f)
            curveTo(63.82f, 41.66f, 63.82f, 39.12f, 62.07f, 37.94f)
            close()
        }
    }.build()
}
