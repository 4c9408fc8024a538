/*
 * Draws one empty-state illustration as a Compose ImageVector in two palettes, light and dark;
 * each is built on its first read and then reused. buildEmptyPlaceholder2 picks two solid colours,
 * two translucent gradient stops and two alpha levels from isDark. It then stacks filled paths in
 * order, so each later path paints over the earlier ones. Most shapes are added as a pair: an
 * opaque fill in gray700 that hides whatever lies beneath, then the same outline again with a
 * translucent white or gradient tint, so the tint never mixes with shapes further back. Several
 * pairs are repeated shifted by one or two units, which leaves only a thin band of the earlier
 * pair visible. The two extension properties on AppIcons are the only non-private members, and
 * each reads its own lazy holder.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

/**
 * The light vector is built on the first read of EmptyPlaceholder2 and kept for later reads.
 * LazyThreadSafetyMode.NONE takes no lock while initialising.
 */
private val emptyPlaceholder2Lazy = lazy(LazyThreadSafetyMode.NONE) {
    buildEmptyPlaceholder2(name = "EmptyPlaceholder2", isDark = false)
}
/**
 * Works like the light holder but passes isDark = true. The two holders are independent, so
 * reading one never builds the other.
 */
private val emptyPlaceholder2DarkLazy = lazy(LazyThreadSafetyMode.NONE) {
    buildEmptyPlaceholder2(name = "EmptyPlaceholder2Dark", isDark = true)
}

/**
 * Returns a new ImageVector on each call. The name argument only labels the vector; every visual
 * difference between the palettes comes from isDark through the six values below.
 */
private fun buildEmptyPlaceholder2(name: String, isDark: Boolean): ImageVector {
    // gray700 is the opaque base fill: 0xFF121212 in dark mode and white in light mode. white is
    // the tint drawn over it: white in dark mode and 0xFF1A1A1A in light mode. The tint therefore
    // always contrasts with the base.
    val gray700 = if (isDark) Color(0xFF121212) else Color(0xFFFFFFFF)
    val white = if (isDark) Color(0xFFFFFFFF) else Color(0xFF1A1A1A)
    // These are ARGB ints whose top byte is alpha: 0x42 is 66/255 ≈ 0.26 and 0x75 is 117/255 ≈
    // 0.46. Every gradient runs from linearGradient0 at its start offset to linearGradient1 at its
    // end offset.
    val linearGradient0 = Color(if (isDark) 0x42FFFFFF else 0x421A1A1A)
    val linearGradient1 = Color(if (isDark) 0x75FFFFFF else 0x751A1A1A)
    // Path alphas multiply with the gradient colour alpha. For the ground ellipse in light mode
    // that gives 0.26 × 0.4 ≈ 0.10 at the bottom and 0.46 × 0.4 ≈ 0.18 at the top. alpha0 serves
    // the ellipse and the two dots; alpha1 serves only the back card's gradient layer.
    val alpha0 = if (isDark) 0.5f else 0.4f
    val alpha1 = if (isDark) 0.3f else 0.2f

    // The viewport equals the default size, so one path unit maps to one dp at 120×86 dp, and all
    // coordinates scale together if the icon is drawn at another size.
    return ImageVector.Builder(
        name = name,
        defaultWidth = 120.dp,
        defaultHeight = 86.dp,
        viewportWidth = 120f,
        viewportHeight = 86f
    ).apply {
        // Draws an ellipse centred at (60, 71) with radii 60 and 15 from four cubic quarter arcs.
        // Each handle is radius × 0.552: 60 × 0.552 ≈ 33.14 gives 93.14, and 15 × 0.552 ≈ 8.28
        // gives 79.28. The gradient runs vertically from y = 86 to y = 56, so the bottom is
        // fainter than the top.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(120.0f, 71.0f)
                curveTo(120.0f, 79.28f, 93.14f, 86.0f, 60.0f, 86.0f)
                curveTo(26.86f, 86.0f, 0.0f, 79.28f, 0.0f, 71.0f)
                curveTo(0.0f, 62.72f, 26.86f, 56.0f, 60.0f, 56.0f)
                curveTo(93.14f, 56.0f, 120.0f, 62.72f, 120.0f, 71.0f)
                close()
            }.nodes,
            fill = Brush.linearGradient(
                0.0f to linearGradient0,
                1.0f to linearGradient1,
                start = Offset(120f, 86f),
                end = Offset(120f, 56f)
            ),
            fillAlpha = alpha0
        )
        // Draws a circle of radius 3 at (8, 23) with the same four-arc method (handle 3 × 0.552 ≈
        // 1.66). Its gradient spans its own height, from bottom to top.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(11.0f, 23.0f)
                curveTo(11.0f, 24.66f, 9.66f, 26.0f, 8.0f, 26.0f)
                curveTo(6.34f, 26.0f, 5.0f, 24.66f, 5.0f, 23.0f)
                curveTo(5.0f, 21.34f, 6.34f, 20.0f, 8.0f, 20.0f)
                curveTo(9.66f, 20.0f, 11.0f, 21.34f, 11.0f, 23.0f)
                close()
            }.nodes,
            fill = Brush.linearGradient(
                0.0f to linearGradient0,
                1.0f to linearGradient1,
                start = Offset(11f, 26f),
                end = Offset(11f, 20f)
            ),
            fillAlpha = alpha0
        )
        // Draws a circle of radius 4.5 at (100.5, 4.5) with handle 2.49. Its gradient again runs
        // from its bottom edge (y = 9) to its top (y = 0).
        addPath(
            pathData = PathBuilder().apply {
                moveTo(105.0f, 4.5f)
                curveTo(105.0f, 6.99f, 102.99f, 9.0f, 100.5f, 9.0f)
                curveTo(98.01f, 9.0f, 96.0f, 6.99f, 96.0f, 4.5f)
                curveTo(96.0f, 2.01f, 98.01f, 0.0f, 100.5f, 0.0f)
                curveTo(102.99f, 0.0f, 105.0f, 2.01f, 105.0f, 4.5f)
                close()
            }.nodes,
            fill = Brush.linearGradient(
                0.0f to linearGradient0,
                1.0f to linearGradient1,
                start = Offset(105f, 9f),
                end = Offset(105f, 0f)
            ),
            fillAlpha = alpha0
        )
        // Draws the back card as an L-shaped outline rather than a full rounded rectangle. Its
        // inner edges follow x = 40.09 and y = 63.72, close to the front card's left and bottom
        // edges, so only the strip left of and below the front card is filled. This opaque layer
        // hides the ellipse beneath it before the tint is added.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(46.53f, 63.72f)
                curveTo(42.97f, 63.72f, 40.09f, 60.86f, 40.09f, 57.33f)
                verticalLineTo(5.09f)
                curveTo(40.09f, 5.04f, 40.09f, 5.0f, 40.1f, 4.96f)
                horizontalLineTo(35.3f)
                curveTo(32.54f, 4.96f, 30.31f, 7.18f, 30.31f, 9.91f)
                verticalLineTo(64.72f)
                curveTo(30.31f, 67.46f, 32.54f, 69.68f, 35.3f, 69.68f)
                horizontalLineTo(73.47f)
                curveTo(76.23f, 69.68f, 78.46f, 67.46f, 78.46f, 64.72f)
                verticalLineTo(63.72f)
                horizontalLineTo(46.53f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f
        )
        // Repeats the previous outline tinted at 0.46. Its coordinates must stay identical to the
        // base, or the tint would fall on shapes the base does not cover.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(46.53f, 63.72f)
                curveTo(42.97f, 63.72f, 40.09f, 60.86f, 40.09f, 57.33f)
                verticalLineTo(5.09f)
                curveTo(40.09f, 5.04f, 40.09f, 5.0f, 40.1f, 4.96f)
                horizontalLineTo(35.3f)
                curveTo(32.54f, 4.96f, 30.31f, 7.18f, 30.31f, 9.91f)
                verticalLineTo(64.72f)
                curveTo(30.31f, 67.46f, 32.54f, 69.68f, 35.3f, 69.68f)
                horizontalLineTo(73.47f)
                curveTo(76.23f, 69.68f, 78.46f, 67.46f, 78.46f, 64.72f)
                verticalLineTo(63.72f)
                horizontalLineTo(46.53f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.46f
        )
        // Copies the back card shifted 1.62 right and 0.09 up, opaque again. It covers most of the
        // tinted layer above and leaves a band about 1.6 units wide along the left edge.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(48.15f, 63.63f)
                curveTo(44.59f, 63.63f, 41.71f, 60.77f, 41.71f, 57.24f)
                verticalLineTo(4.99f)
                curveTo(41.71f, 4.95f, 41.71f, 4.91f, 41.72f, 4.87f)
                horizontalLineTo(36.92f)
                curveTo(34.16f, 4.87f, 31.93f, 7.09f, 31.93f, 9.82f)
                verticalLineTo(64.63f)
                curveTo(31.93f, 67.37f, 34.16f, 69.59f, 36.92f, 69.59f)
                horizontalLineTo(75.09f)
                curveTo(77.85f, 69.59f, 80.08f, 67.37f, 80.08f, 64.63f)
                verticalLineTo(63.63f)
                horizontalLineTo(48.15f)
                verticalLineTo(63.63f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f
        )
        // Tints the shifted back card with a diagonal gradient from (14.46, 14.92) to (58.18,
        // 78.61), so the colour ramp runs from upper left to lower right across the card. alpha1
        // keeps this tint fainter than the ground layers in either palette.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(48.15f, 63.63f)
                curveTo(44.59f, 63.63f, 41.71f, 60.77f, 41.71f, 57.24f)
                verticalLineTo(4.99f)
                curveTo(41.71f, 4.95f, 41.71f, 4.91f, 41.72f, 4.87f)
                horizontalLineTo(36.92f)
                curveTo(34.16f, 4.87f, 31.93f, 7.09f, 31.93f, 9.82f)
                verticalLineTo(64.63f)
                curveTo(31.93f, 67.37f, 34.16f, 69.59f, 36.92f, 69.59f)
                horizontalLineTo(75.09f)
                curveTo(77.85f, 69.59f, 80.08f, 67.37f, 80.08f, 64.63f)
                verticalLineTo(63.63f)
                horizontalLineTo(48.15f)
                verticalLineTo(63.63f)
                close()
            }.nodes,
            fill = Brush.linearGradient(
                0.0f to linearGradient0,
                1.0f to linearGradient1,
                start = Offset(14.46f, 14.92f),
                end = Offset(58.18f, 78.61f)
            ),
            fillAlpha = alpha1
        )
        // Draws the front card as a rounded rectangle from (40.27, 0.12) to (88.43, 63.71) with
        // corner radius about 6.2 (46.45 − 40.27 = 6.18). It is opaque, so it hides the back card
        // where they overlap.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(82.25f, 63.71f)
                horizontalLineTo(46.45f)
                curveTo(43.04f, 63.71f, 40.27f, 60.97f, 40.27f, 57.58f)
                verticalLineTo(6.26f)
                curveTo(40.27f, 2.87f, 43.04f, 0.12f, 46.45f, 0.12f)
                horizontalLineTo(82.25f)
                curveTo(85.66f, 0.12f, 88.43f, 2.87f, 88.43f, 6.26f)
                verticalLineTo(57.58f)
                curveTo(88.43f, 60.96f, 85.66f, 63.71f, 82.25f, 63.71f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f
        )
        // Tints the front card at 0.26, fainter than the back card's 0.46. Its visible edge band
        // is therefore a lighter tint than the back card's.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(82.25f, 63.71f)
                horizontalLineTo(46.45f)
                curveTo(43.04f, 63.71f, 40.27f, 60.97f, 40.27f, 57.58f)
                verticalLineTo(6.26f)
                curveTo(40.27f, 2.87f, 43.04f, 0.12f, 46.45f, 0.12f)
                horizontalLineTo(82.25f)
                curveTo(85.66f, 0.12f, 88.43f, 2.87f, 88.43f, 6.26f)
                verticalLineTo(57.58f)
                curveTo(88.43f, 60.96f, 85.66f, 63.71f, 82.25f, 63.71f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f
        )
        // Copies the front card shifted 1.44 right and 0.08 up, opaque and with no tint of its
        // own. It leaves only a band about 1.44 wide of the tinted front card along the left side,
        // and the bars below are painted directly onto it.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(83.69f, 63.63f)
                horizontalLineTo(47.89f)
                curveTo(44.48f, 63.63f, 41.71f, 60.88f, 41.71f, 57.49f)
                verticalLineTo(6.18f)
                curveTo(41.71f, 2.79f, 44.48f, 0.04f, 47.89f, 0.04f)
                horizontalLineTo(83.69f)
                curveTo(87.1f, 0.04f, 89.87f, 2.79f, 89.87f, 6.18f)
                verticalLineTo(57.49f)
                curveTo(89.87f, 60.88f, 87.1f, 63.63f, 83.69f, 63.63f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f
        )
        // Draws the first of four thin bars, each 2.6 units tall with rounded ends of radius about
        // 0.92, here from x = 47.27 to 84.5 at y 8.34–10.94. The bars need no opaque base, because
        // the card beneath them is already opaque.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(83.58f, 10.94f)
                horizontalLineTo(48.19f)
                curveTo(47.68f, 10.94f, 47.27f, 10.53f, 47.27f, 10.03f)
                verticalLineTo(9.26f)
                curveTo(47.27f, 8.75f, 47.68f, 8.34f, 48.19f, 8.34f)
                horizontalLineTo(83.58f)
                curveTo(84.09f, 8.34f, 84.5f, 8.75f, 84.5f, 9.26f)
                verticalLineTo(10.03f)
                curveTo(84.5f, 10.53f, 84.09f, 10.94f, 83.58f, 10.94f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f
        )
        // Draws the second bar at the same width, 9.47 units below the first (17.81 − 8.34).
        addPath(
            pathData = PathBuilder().apply {
                moveTo(83.58f, 20.41f)
                horizontalLineTo(48.19f)
                curveTo(47.68f, 20.41f, 47.27f, 20.0f, 47.27f, 19.5f)
                verticalLineTo(18.73f)
                curveTo(47.27f, 18.22f, 47.68f, 17.81f, 48.19f, 17.81f)
                horizontalLineTo(83.58f)
                curveTo(84.09f, 17.81f, 84.5f, 18.22f, 84.5f, 18.73f)
                verticalLineTo(19.5f)
                curveTo(84.5f, 20.0f, 84.09f, 20.41f, 83.58f, 20.41f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f
        )
        // Draws the third bar at y 27.41–30.01, 9.6 units below the second.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(83.58f, 30.01f)
                horizontalLineTo(48.19f)
                curveTo(47.68f, 30.01f, 47.27f, 29.6f, 47.27f, 29.09f)
                verticalLineTo(28.32f)
                curveTo(47.27f, 27.82f, 47.68f, 27.41f, 48.19f, 27.41f)
                horizontalLineTo(83.58f)
                curveTo(84.09f, 27.41f, 84.5f, 27.82f, 84.5f, 28.32f)
                verticalLineTo(29.09f)
                curveTo(84.5f, 29.6f, 84.09f, 30.01f, 83.58f, 30.01f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f
        )
        // Draws the fourth bar, which ends at x = 63.03 instead of 84.5. That makes it about 15.8
        // units long, against 37.2 for the other three.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(62.1f, 40.19f)
                horizontalLineTo(48.19f)
                curveTo(47.68f, 40.19f, 47.27f, 39.78f, 47.27f, 39.28f)
                verticalLineTo(38.51f)
                curveTo(47.27f, 38.0f, 47.68f, 37.59f, 48.19f, 37.59f)
                horizontalLineTo(62.1f)
                curveTo(62.61f, 37.59f, 63.03f, 38.0f, 63.03f, 38.51f)
                verticalLineTo(39.28f)
                curveTo(63.03f, 39.78f, 62.61f, 40.19f, 62.1f, 40.19f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f
        )
        // Draws a ring with a handle as one path of two contours. The outer contour runs along a
        // handle from (88.61, 54.76) out to a rounded tip near (100.5, 70) and back, then around a
        // circle of radius about 16.5 centred at (72.94, 49.46). EvenOdd fill leaves the area
        // inside the second contour empty, so the ring is about 4.6 units thick and the card shows
        // through its middle.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(88.61f, 54.76f)
                lineTo(99.69f, 63.47f)
                curveTo(101.73f, 65.07f, 102.08f, 68.01f, 100.46f, 70.04f)
                curveTo(98.85f, 72.06f, 95.88f, 72.41f, 93.84f, 70.81f)
                lineTo(83.14f, 62.4f)
                curveTo(80.32f, 64.58f, 76.79f, 65.9f, 72.94f, 65.9f)
                curveTo(63.82f, 65.9f, 56.39f, 58.52f, 56.39f, 49.46f)
                curveTo(56.39f, 40.4f, 63.82f, 33.03f, 72.94f, 33.03f)
                curveTo(82.07f, 33.03f, 89.5f, 40.4f, 89.5f, 49.46f)
                curveTo(89.5f, 51.32f, 89.18f, 53.1f, 88.61f, 54.76f)
                close()
                // Starts the inner contour, a circle of radius about 11.9 (84.87 − 72.95) around
                // almost the same centre.
                moveTo(72.95f, 37.62f)
                curveTo(66.37f, 37.62f, 61.02f, 42.93f, 61.02f, 49.46f)
                curveTo(61.02f, 55.99f, 66.37f, 61.3f, 72.95f, 61.3f)
                curveTo(79.52f, 61.3f, 84.87f, 55.99f, 84.87f, 49.46f)
                curveTo(84.87f, 42.93f, 79.52f, 37.62f, 72.95f, 37.62f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f,
            pathFillType = PathFillType.EvenOdd
        )
        // Repeats the same two contours tinted at 0.46, with EvenOdd again so the tint also skips
        // the hole.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(88.61f, 54.76f)
                lineTo(99.69f, 63.47f)
                curveTo(101.73f, 65.07f, 102.08f, 68.01f, 100.46f, 70.04f)
                curveTo(98.85f, 72.06f, 95.88f, 72.41f, 93.84f, 70.81f)
                lineTo(83.14f, 62.4f)
                curveTo(80.32f, 64.58f, 76.79f, 65.9f, 72.94f, 65.9f)
                curveTo(63.82f, 65.9f, 56.39f, 58.52f, 56.39f, 49.46f)
                curveTo(56.39f, 40.4f, 63.82f, 33.03f, 72.94f, 33.03f)
                curveTo(82.07f, 33.03f, 89.5f, 40.4f, 89.5f, 49.46f)
                curveTo(89.5f, 51.32f, 89.18f, 53.1f, 88.61f, 54.76f)
                close()
                moveTo(72.95f, 37.62f)
                curveTo(66.37f, 37.62f, 61.02f, 42.93f, 61.02f, 49.46f)
                curveTo(61.02f, 55.99f, 66.37f, 61.3f, 72.95f, 61.3f)
                curveTo(79.52f, 61.3f, 84.87f, 55.99f, 84.87f, 49.46f)
                curveTo(84.87f, 42.93f, 79.52f, 37.62f, 72.95f, 37.62f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.46f,
            pathFillType = PathFillType.EvenOdd
        )
        // Copies the ring shifted 1.05 right and 0.66 up and draws it opaque. It covers most of
        // the tinted ring above and leaves thin bands of it along the edges away from the shift.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(89.66f, 54.1f)
                lineTo(100.74f, 62.81f)
                curveTo(102.78f, 64.41f, 103.13f, 67.35f, 101.51f, 69.38f)
                curveTo(99.9f, 71.41f, 96.93f, 71.75f, 94.89f, 70.15f)
                lineTo(84.19f, 61.74f)
                curveTo(81.37f, 63.93f, 77.83f, 65.24f, 73.99f, 65.24f)
                curveTo(64.86f, 65.24f, 57.44f, 57.86f, 57.44f, 48.8f)
                curveTo(57.44f, 39.74f, 64.86f, 32.37f, 73.99f, 32.37f)
                curveTo(83.12f, 32.37f, 90.55f, 39.74f, 90.55f, 48.8f)
                curveTo(90.55f, 50.66f, 90.23f, 52.44f, 89.66f, 54.1f)
                close()
                moveTo(73.99f, 36.96f)
                curveTo(67.42f, 36.96f, 62.07f, 42.27f, 62.07f, 48.8f)
                curveTo(62.07f, 55.33f, 67.42f, 60.64f, 73.99f, 60.64f)
                curveTo(80.57f, 60.64f, 85.92f, 55.33f, 85.92f, 48.8f)
                curveTo(85.92f, 42.27f, 80.57f, 36.96f, 73.99f, 36.96f)
                close()
            }.nodes,
            fill = SolidColor(gray700),
            fillAlpha = 1.0f,
            pathFillType = PathFillType.EvenOdd
        )
        // Tints the shifted ring at 0.26, like the front card; this is the topmost layer of the
        // icon.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(89.66f, 54.1f)
                lineTo(100.74f, 62.81f)
                curveTo(102.78f, 64.41f, 103.13f, 67.35f, 101.51f, 69.38f)
                curveTo(99.9f, 71.41f, 96.93f, 71.75f, 94.89f, 70.15f)
                lineTo(84.19f, 61.74f)
                curveTo(81.37f, 63.93f, 77.83f, 65.24f, 73.99f, 65.24f)
                curveTo(64.86f, 65.24f, 57.44f, 57.86f, 57.44f, 48.8f)
                curveTo(57.44f, 39.74f, 64.86f, 32.37f, 73.99f, 32.37f)
                curveTo(83.12f, 32.37f, 90.55f, 39.74f, 90.55f, 48.8f)
                curveTo(90.55f, 50.66f, 90.23f, 52.44f, 89.66f, 54.1f)
                close()
                moveTo(73.99f, 36.96f)
                curveTo(67.42f, 36.96f, 62.07f, 42.27f, 62.07f, 48.8f)
                curveTo(62.07f, 55.33f, 67.42f, 60.64f, 73.99f, 60.64f)
                curveTo(80.57f, 60.64f, 85.92f, 55.33f, 85.92f, 48.8f)
                curveTo(85.92f, 42.27f, 80.57f, 36.96f, 73.99f, 36.96f)
                close()
            }.nodes,
            fill = SolidColor(white),
            fillAlpha = 0.26f,
            pathFillType = PathFillType.EvenOdd
        )
    }.build()
}

/**
 * Returns the light-palette icon. The first read builds the vector, and later reads return that
 * same instance.
 */
val AppIcons.EmptyPlaceholder2: ImageVector
    get() = emptyPlaceholder2Lazy.value
/**
 * Returns the dark-palette icon, cached separately. The caller chooses between the two, since
 * nothing here reads the system theme.
 */
val AppIcons.EmptyPlaceholder2Dark: ImageVector
    get() = emptyPlaceholder2DarkLazy.value
