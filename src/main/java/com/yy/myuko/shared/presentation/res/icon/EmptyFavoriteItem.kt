/*
 * Builds a 120 by 86 vector picture on first use and exposes it through an extension property.
 * Paths are painted in call order, so each later path covers earlier ones where they overlap:
 * first a ground ellipse and two dots, then a back panel, a slanted front panel and a star. Each
 * panel outline is painted as opaque white, then as a translucent grey or gradient copy, so the
 * tint never lets the background show through.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * LazyThreadSafetyMode.NONE takes no lock, so the first read is expected from a single thread;
 * later reads get the same built vector.
 */
private val emptyFavoriteItemIcon by lazy(LazyThreadSafetyMode.NONE) {
    // Viewport and default size share the same numbers, so at default size one path unit equals
    // one dp.
    ImageVector.Builder(
        name = "EmptyFavoriteItem",
        defaultWidth = 120.dp,
        defaultHeight = 86.dp,
        viewportWidth = 120f,
        viewportHeight = 86f,
    ).apply {
        // Ellipse centered at (60, 71) with radii 60 and 15; the curves pass through (120,71),
        // (60,86), (0,71) and (60,56). The gradient runs from y 86 up to y 56, so the fainter stop
        // (alpha byte 0x42) sits at the bottom and the denser one (0x75) at the top, both halved
        // by fillAlpha 0.5.
        path(
            fill = Brush.linearGradient(
                0f to Color(0x421A1A1A),
                1f to Color(0x751A1A1A),
                start = Offset(120f, 86f),
                end = Offset(120f, 56f),
            ),
            fillAlpha = 0.5f,
        ) {
            moveTo(120f, 71f)
            curveTo(120f, 79.28f, 93.14f, 86f, 60f, 86f)
            curveTo(26.86f, 86f, 0f, 79.28f, 0f, 71f)
            curveTo(0f, 62.72f, 26.86f, 56f, 60f, 56f)
            curveTo(93.14f, 56f, 120f, 62.72f, 120f, 71f)
            close()
        }
        // Circle of radius 3 around (8, 23), built from four curves like the ellipse; its gradient
        // spans only its own height, 26 up to 20.
        path(
            fill = Brush.linearGradient(
                0f to Color(0x421A1A1A),
                1f to Color(0x751A1A1A),
                start = Offset(11f, 26f),
                end = Offset(11f, 20f),
            ),
            fillAlpha = 0.5f,
        ) {
            moveTo(11f, 23f)
            curveTo(11f, 24.66f, 9.66f, 26f, 8f, 26f)
            curveTo(6.34f, 26f, 5f, 24.66f, 5f, 23f)
            curveTo(5f, 21.34f, 6.34f, 20f, 8f, 20f)
            curveTo(9.66f, 20f, 11f, 21.34f, 11f, 23f)
            close()
        }
        // Same pattern with radius 4.5 around (100.5, 4.5), touching the top edge at y 0.
        path(
            fill = Brush.linearGradient(
                0f to Color(0x421A1A1A),
                1f to Color(0x751A1A1A),
                start = Offset(105f, 9f),
                end = Offset(105f, 0f),
            ),
            fillAlpha = 0.5f,
        ) {
            moveTo(105f, 4.5f)
            curveTo(105f, 6.99f, 102.99f, 9f, 100.5f, 9f)
            curveTo(98.01f, 9f, 96f, 6.99f, 96f, 4.5f)
            curveTo(96f, 2.01f, 98.01f, 0f, 100.5f, 0f)
            curveTo(102.99f, 0f, 105f, 2.01f, 105f, 4.5f)
            close()
        }
        // Back panel with a tab at its upper left: the tab spans x 26 to 57.41 from y 6, and the
        // body spans y 14.58 to x 88.52. The white fill sits under the 0.46 grey copy, so that
        // copy shows as solid grey.
        path(
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 1f,
        ) {
            moveTo(84.44f, 14.58f)
            horizontalLineTo(57.41f)
            verticalLineTo(10.04f)
            curveTo(57.41f, 7.81f, 55.58f, 6f, 53.32f, 6f)
            horizontalLineTo(30.09f)
            curveTo(27.83f, 6f, 26f, 7.81f, 26f, 10.04f)
            verticalLineTo(61.4f)
            horizontalLineTo(57.4f)
            verticalLineTo(53.67f)
            horizontalLineTo(88.52f)
            verticalLineTo(18.63f)
            curveTo(88.52f, 16.39f, 86.69f, 14.58f, 84.44f, 14.58f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.46f,
        ) {
            moveTo(84.44f, 14.58f)
            horizontalLineTo(57.41f)
            verticalLineTo(10.04f)
            curveTo(57.41f, 7.81f, 55.58f, 6f, 53.32f, 6f)
            horizontalLineTo(30.09f)
            curveTo(27.83f, 6f, 26f, 7.81f, 26f, 10.04f)
            verticalLineTo(61.4f)
            horizontalLineTo(57.4f)
            verticalLineTo(53.67f)
            horizontalLineTo(88.52f)
            verticalLineTo(18.63f)
            curveTo(88.52f, 16.39f, 86.69f, 14.58f, 84.44f, 14.58f)
            close()
        }
        // Same outline shifted one unit right and down; white over the grey leaves a one-unit grey
        // strip along the top and left edges, which forms the border.
        path(
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 1f,
        ) {
            moveTo(85.44f, 15.58f)
            horizontalLineTo(58.41f)
            verticalLineTo(11.04f)
            curveTo(58.41f, 8.81f, 56.58f, 7f, 54.32f, 7f)
            horizontalLineTo(31.09f)
            curveTo(28.83f, 7f, 27f, 8.81f, 27f, 11.04f)
            verticalLineTo(62.4f)
            horizontalLineTo(58.41f)
            verticalLineTo(54.66f)
            horizontalLineTo(89.52f)
            verticalLineTo(19.63f)
            curveTo(89.53f, 17.39f, 87.7f, 15.58f, 85.44f, 15.58f)
            close()
        }
        // Lighter stop toward the upper left (4.32, 15.61) and darker toward the lower right
        // (34.45, 82.18), at fillAlpha 0.3.
        path(
            fill = Brush.linearGradient(
                0f to Color(0x421A1A1A),
                1f to Color(0x751A1A1A),
                start = Offset(4.32f, 15.61f),
                end = Offset(34.45f, 82.18f),
            ),
            fillAlpha = 0.3f,
        ) {
            moveTo(85.44f, 15.58f)
            horizontalLineTo(58.41f)
            verticalLineTo(11.04f)
            curveTo(58.41f, 8.81f, 56.58f, 7f, 54.32f, 7f)
            horizontalLineTo(31.09f)
            curveTo(28.83f, 7f, 27f, 8.81f, 27f, 11.04f)
            verticalLineTo(62.4f)
            horizontalLineTo(58.41f)
            verticalLineTo(54.66f)
            horizontalLineTo(89.52f)
            verticalLineTo(19.63f)
            curveTo(89.53f, 17.39f, 87.7f, 15.58f, 85.44f, 15.58f)
            close()
        }
        // Front panel: top edge y 23.77 from x 37.51 to 93, bottom edge y 67.23 from 30.63 to
        // 85.36, so both sides lean left going down. The lineTo calls draw the slanted sides, and
        // the curves round the corners.
        path(
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 1f,
        ) {
            moveTo(93f, 23.77f)
            horizontalLineTo(37.51f)
            curveTo(35.34f, 23.77f, 33.46f, 25.35f, 33.01f, 27.57f)
            lineTo(26.13f, 61.43f)
            curveTo(25.53f, 64.42f, 27.71f, 67.23f, 30.63f, 67.23f)
            horizontalLineTo(85.36f)
            curveTo(87.49f, 67.23f, 89.35f, 65.69f, 89.84f, 63.53f)
            lineTo(97.48f, 29.67f)
            curveTo(98.16f, 26.65f, 95.97f, 23.77f, 93f, 23.77f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
        ) {
            moveTo(93f, 23.77f)
            horizontalLineTo(37.51f)
            curveTo(35.34f, 23.77f, 33.46f, 25.35f, 33.01f, 27.57f)
            lineTo(26.13f, 61.43f)
            curveTo(25.53f, 64.42f, 27.71f, 67.23f, 30.63f, 67.23f)
            horizontalLineTo(85.36f)
            curveTo(87.49f, 67.23f, 89.35f, 65.69f, 89.84f, 63.53f)
            lineTo(97.48f, 29.67f)
            curveTo(98.16f, 26.65f, 95.97f, 23.77f, 93f, 23.77f)
            close()
        }
        // Shifted copy of the front outline (top edge moves from y 23.77 to 25.11, bottom from
        // 67.23 to 68), so a thin grey rim stays visible on the upper and left sides.
        path(
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 1f,
        ) {
            moveTo(93.43f, 25.11f)
            horizontalLineTo(38.33f)
            curveTo(36.17f, 25.11f, 34.31f, 26.68f, 33.86f, 28.87f)
            lineTo(27.03f, 62.28f)
            curveTo(26.43f, 65.23f, 28.6f, 68f, 31.5f, 68f)
            horizontalLineTo(85.84f)
            curveTo(87.96f, 68f, 89.8f, 66.49f, 90.29f, 64.35f)
            lineTo(97.87f, 30.93f)
            curveTo(98.55f, 27.96f, 96.38f, 25.11f, 93.43f, 25.11f)
            close()
        }
        // Final tint at fillAlpha 0.2, fainter than the back panel's 0.3.
        path(
            fill = Brush.linearGradient(
                0f to Color(0x421A1A1A),
                1f to Color(0x751A1A1A),
                start = Offset(1.15f, 31.78f),
                end = Offset(18.63f, 88.48f),
            ),
            fillAlpha = 0.2f,
        ) {
            moveTo(93.43f, 25.11f)
            horizontalLineTo(38.33f)
            curveTo(36.17f, 25.11f, 34.31f, 26.68f, 33.86f, 28.87f)
            lineTo(27.03f, 62.28f)
            curveTo(26.43f, 65.23f, 28.6f, 68f, 31.5f, 68f)
            horizontalLineTo(85.84f)
            curveTo(87.96f, 68f, 89.8f, 66.49f, 90.29f, 64.35f)
            lineTo(97.87f, 30.93f)
            curveTo(98.55f, 27.96f, 96.38f, 25.11f, 93.43f, 25.11f)
            close()
        }
        // Star
        path(
            fill = SolidColor(Color(0xFF1A1A1A)),
            fillAlpha = 0.26f,
        ) {
            // Starts at the right base of the top tip and runs clockwise; each lineTo draws a
            // straight edge, and the curve after it rounds the next corner. The points mirror
            // about x 62.945; for example, 64.31 and 61.58 sum to 125.89. With no white base, the
            // grey blends over the white front panel.
            moveTo(64.31f, 34.92f)
            lineTo(67.21f, 40.74f)
            curveTo(67.44f, 41.18f, 67.87f, 41.49f, 68.36f, 41.56f)
            lineTo(74.85f, 42.49f)
            curveTo(76.1f, 42.67f, 76.6f, 44.19f, 75.69f, 45.07f)
            lineTo(71f, 49.59f)
            curveTo(70.64f, 49.94f, 70.48f, 50.44f, 70.56f, 50.93f)
            lineTo(71.67f, 57.32f)
            curveTo(71.88f, 58.55f, 70.58f, 59.49f, 69.46f, 58.91f)
            lineTo(63.66f, 55.89f)
            curveTo(63.21f, 55.66f, 62.68f, 55.66f, 62.24f, 55.89f)
            lineTo(56.43f, 58.91f)
            curveTo(55.31f, 59.49f, 54.01f, 58.55f, 54.22f, 57.32f)
            lineTo(55.33f, 50.93f)
            curveTo(55.42f, 50.44f, 55.25f, 49.94f, 54.89f, 49.59f)
            lineTo(50.2f, 45.07f)
            curveTo(49.29f, 44.19f, 49.79f, 42.67f, 51.04f, 42.49f)
            lineTo(57.53f, 41.56f)
            curveTo(58.03f, 41.49f, 58.46f, 41.18f, 58.68f, 40.74f)
            lineTo(61.58f, 34.92f)
            curveTo(62.14f, 33.8f, 63.75f, 33.8f, 64.31f, 34.92f)
            close()
        }
    }.build()
}

/**
 * Getter with no backing field; every read returns the one lazily built vector instead of
 * rebuilding the paths.
 */
public val AppIcons.EmptyFavoriteItem: ImageVector get() = emptyFavoriteItemIcon
