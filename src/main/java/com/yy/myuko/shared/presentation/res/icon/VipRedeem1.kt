/*
 * Builds a two-tone vector icon on a 90 by 80 viewport from four filled layers painted in order,
 * with each later layer drawn over the earlier ones. A secondary-colored notched ticket forms the
 * back. Over it sits a primary-colored band with cut-outs, confined by a rectangular clip. A
 * primary pill spans the bottom, and secondary detail outlines are painted onto that pill. The two
 * colors passed in are the only inputs, and nothing is kept between calls.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Returns a newly built ImageVector on every call, and nothing here caches it, so repeated calls
 * produce separate objects. primary fills the clipped group and the bottom pill, while secondary
 * fills the back ticket and the pill's detail outlines. The two colors therefore need to contrast
 * for the details and the cut-outs to stay visible.
 */
public fun AppIcons.VipRedeem1(
  primary: Color,
  secondary: Color,
): ImageVector {
  // The viewport size equals the default dp size, so one path unit maps to one dp at default size.
  // For example, the point (45, 40) lands at the center of a 90 by 80 dp icon. Changing the
  // viewport without changing the coordinates below would crop or shrink the drawing.
  return ImageVector.Builder(
    name = "VipRedeem1",
    defaultWidth = 90.0.dp,
    defaultHeight = 80.0.dp,
    viewportWidth = 90.0f,
    viewportHeight = 80.0f,
  ).apply {
    // Back layer. Stroke is null, so the stroke width, cap, join and miter arguments have no
    // visible effect and only the fill draws. The same holds for every path below.
    path(
      fill = SolidColor(secondary),
      fillAlpha = 1.0f,
      stroke = null,
      strokeAlpha = 1.0f,
      strokeLineWidth = 0.0f,
      strokeLineCap = DefaultStrokeLineCap,
      strokeLineJoin = DefaultStrokeLineJoin,
      strokeLineMiter = 4.0f,
      pathFillType = DefaultFillType,
    ) {
      // The outline is a 50 by 40 rectangle from (20, 20) to (70, 60) with 8-unit rounded corners,
      // since 62 + 8 = 70 and 20 + 8 = 28.
      moveTo(62.0f, 20.0f)
      curveTo(66.418f, 20.0f, 70.0f, 23.582f, 70.0f, 28.0f)
      verticalLineTo(35.175f)
      // Right-side notch: the edge leaves x = 70 at y ≈ 35.18, bows inward to x = 66.875 at y ≈
      // 40, and returns at y ≈ 44.82. This makes a bite 3.125 units deep, centered on the midpoint
      // of the 20 to 60 height.
      curveTo(68.161f, 35.987f, 66.875f, 37.841f, 66.875f, 39.999f)
      curveTo(66.875f, 42.157f, 68.161f, 44.01f, 70.0f, 44.822f)
      verticalLineTo(52.0f)
      curveTo(70.0f, 56.418f, 66.418f, 60.0f, 62.0f, 60.0f)
      horizontalLineTo(28.0f)
      curveTo(23.582f, 60.0f, 20.0f, 56.418f, 20.0f, 52.0f)
      verticalLineTo(44.822f)
      // The left notch mirrors the right one about x = 45: 20 + 3.125 = 23.125, just as 70 − 3.125
      // = 66.875.
      curveTo(21.839f, 44.01f, 23.125f, 42.157f, 23.125f, 39.999f)
      curveTo(23.125f, 37.841f, 21.839f, 35.988f, 20.0f, 35.176f)
      verticalLineTo(28.0f)
      curveTo(20.0f, 23.582f, 23.582f, 20.0f, 28.0f, 20.0f)
      horizontalLineTo(62.0f)
      close()
    }
    // Everything in this group is clipped to the 40 by 30 rectangle from (25, 25) to (65, 55),
    // which sits 5 units inside the back ticket on every side. The path below reaches out to x ≈
    // 12.97 and x ≈ 77.03, but only the part inside this rectangle is painted.
    group(
      clipPathData = PathBuilder().apply {
        // The relative moves trace the clip: 25 + 40 = 65 across and 25 + 30 = 55 down.
        moveTo(25.0f, 25.0f)
        horizontalLineToRelative(40.0f)
        verticalLineToRelative(30.0f)
        horizontalLineToRelative(-40.0f)
        close()
      }.nodes,
    ) {
      // This path holds several subpaths under the default nonzero fill rule. A subpath winding
      // opposite to the one around it becomes a hole, and one winding the same way inside a hole
      // is filled again.
      path(
        fill = SolidColor(primary),
        fillAlpha = 1.0f,
        stroke = null,
        strokeAlpha = 1.0f,
        strokeLineWidth = 0.0f,
        strokeLineCap = DefaultStrokeLineCap,
        strokeLineJoin = DefaultStrokeLineJoin,
        strokeLineMiter = 4.0f,
        pathFillType = DefaultFillType,
      ) {
        // The outer contour runs clockwise around a rounded rectangle from (25, 25) to (65, 55).
        // It also carries a round lobe of radius about 9 around (68.157, 40) on the right and
        // around (21.842, 40) on the left. Both lobes lie outside the clip, so the visible outer
        // edge is just the clipped rectangle.
        moveTo(61.206f, 25.005f)
        curveTo(63.319f, 25.112f, 65.0f, 26.86f, 65.0f, 29.0f)
        verticalLineTo(31.588f)
        curveTo(65.98f, 31.209f, 67.043f, 31.0f, 68.157f, 31.0f)
        curveTo(73.08f, 31.0f, 77.026f, 35.055f, 77.026f, 40.0f)
        curveTo(77.026f, 44.945f, 73.08f, 49.0f, 68.157f, 49.0f)
        curveTo(67.043f, 49.0f, 65.98f, 48.79f, 65.0f, 48.411f)
        verticalLineTo(51.0f)
        curveTo(65.0f, 53.14f, 63.319f, 54.888f, 61.206f, 54.995f)
        lineTo(61.0f, 55.0f)
        horizontalLineTo(29.0f)
        curveTo(26.86f, 55.0f, 25.112f, 53.319f, 25.005f, 51.206f)
        lineTo(25.0f, 51.0f)
        verticalLineTo(48.411f)
        curveTo(24.02f, 48.79f, 22.956f, 49.0f, 21.842f, 49.0f)
        curveTo(16.919f, 49.0f, 12.974f, 44.945f, 12.974f, 40.0f)
        curveTo(12.974f, 35.055f, 16.919f, 31.0f, 21.842f, 31.0f)
        curveTo(22.956f, 31.0f, 24.02f, 31.209f, 25.0f, 31.588f)
        verticalLineTo(29.0f)
        curveTo(25.0f, 26.791f, 26.791f, 25.0f, 29.0f, 25.0f)
        horizontalLineTo(61.0f)
        lineTo(61.206f, 25.005f)
        close()
        // The inner contour runs counterclockwise, opposite to the outer one, so it cuts a hole
        // and leaves a 3-unit band (25 to 28 on the left, 62 to 65 on the right). Near y = 40 the
        // hole's sides bow inward to x = 30.711 and 59.289, which widens the band there.
        moveTo(29.0f, 28.0f)
        curveTo(28.448f, 28.0f, 28.0f, 28.448f, 28.0f, 29.0f)
        verticalLineTo(33.526f)
        curveTo(29.673f, 35.167f, 30.711f, 37.466f, 30.711f, 40.0f)
        curveTo(30.711f, 42.534f, 29.673f, 44.832f, 28.0f, 46.473f)
        verticalLineTo(51.0f)
        curveTo(28.0f, 51.552f, 28.448f, 52.0f, 29.0f, 52.0f)
        horizontalLineTo(61.0f)
        curveTo(61.552f, 52.0f, 62.0f, 51.552f, 62.0f, 51.0f)
        verticalLineTo(46.474f)
        curveTo(60.327f, 44.833f, 59.289f, 42.534f, 59.289f, 40.0f)
        curveTo(59.289f, 37.465f, 60.327f, 35.166f, 62.0f, 33.525f)
        verticalLineTo(29.0f)
        curveTo(62.0f, 28.448f, 61.552f, 28.0f, 61.0f, 28.0f)
        horizontalLineTo(29.0f)
        close()
        // This and the next two subpaths wind clockwise like the outer contour and lie inside the
        // hole, where the winding count is zero, so they are filled in primary again. This one is
        // a V-shaped polygon spanning x 32.934 to 43.234 and y 33.305 to 46.7.
        moveTo(36.051f, 33.561f)
        lineTo(38.106f, 42.013f)
        lineTo(40.246f, 33.305f)
        horizontalLineTo(43.234f)
        lineTo(43.1f, 33.771f)
        lineTo(39.346f, 46.7f)
        horizontalLineTo(36.785f)
        lineTo(36.716f, 46.46f)
        lineTo(32.934f, 33.305f)
        horizontalLineTo(35.988f)
        lineTo(36.051f, 33.561f)
        close()
        // A plain rectangle, 46.521 − 43.68 = 2.841 wide and 46.7 − 33.305 = 13.395 tall.
        moveTo(46.521f, 46.7f)
        horizontalLineTo(43.68f)
        verticalLineTo(33.305f)
        horizontalLineTo(46.521f)
        verticalLineTo(46.7f)
        close()
        // The straight left side is at x = 48.082 and the rounded upper right reaches x = 56.943.
        // The counterclockwise subpath added last cuts a window inside it starting at x = 50.923.
        moveTo(53.084f, 33.305f)
        curveTo(54.22f, 33.305f, 55.161f, 33.649f, 55.873f, 34.372f)
        curveTo(56.605f, 35.116f, 56.943f, 36.244f, 56.943f, 37.679f)
        curveTo(56.943f, 39.225f, 56.611f, 40.412f, 55.867f, 41.128f)
        curveTo(55.15f, 41.818f, 54.152f, 42.137f, 52.916f, 42.137f)
        horizontalLineTo(50.923f)
        verticalLineTo(46.7f)
        horizontalLineTo(48.082f)
        verticalLineTo(33.305f)
        horizontalLineTo(53.084f)
        close()
        // A counterclockwise circle of radius 5.868 around (21.842, 40), winding opposite to the
        // outer contour, so where it overlaps the band it clears the fill and the back ticket
        // shows through. Clipping leaves only its part from x = 25 to 27.711, a bite out of the
        // band's left side.
        moveTo(21.842f, 34.0f)
        curveTo(18.626f, 34.0f, 15.974f, 36.661f, 15.974f, 40.0f)
        curveTo(15.974f, 43.339f, 18.626f, 46.0f, 21.842f, 46.0f)
        curveTo(25.058f, 46.0f, 27.711f, 43.339f, 27.711f, 40.0f)
        curveTo(27.711f, 36.661f, 25.058f, 34.0f, 21.842f, 34.0f)
        close()
        // Mirror of the left circle about x = 45, since 21.842 + 68.157 ≈ 90. It bites the band's
        // right side between x = 62.289 and the clip edge at 65.
        moveTo(68.157f, 34.0f)
        curveTo(64.941f, 34.0f, 62.289f, 36.661f, 62.289f, 40.0f)
        curveTo(62.289f, 43.339f, 64.941f, 46.0f, 68.157f, 46.0f)
        curveTo(71.373f, 46.0f, 74.026f, 43.339f, 74.026f, 40.0f)
        curveTo(74.026f, 36.661f, 71.373f, 34.0f, 68.157f, 34.0f)
        close()
        // A counterclockwise window spanning y 36.214 to 39.245, inside the shape that starts at
        // (53.084, 33.305). The winding count there drops from one back to zero, so it is a hole
        // in that shape only.
        moveTo(50.923f, 39.245f)
        horizontalLineTo(52.726f)
        curveTo(53.209f, 39.245f, 53.545f, 39.107f, 53.771f, 38.877f)
        curveTo(53.976f, 38.665f, 54.109f, 38.299f, 54.109f, 37.695f)
        curveTo(54.109f, 37.091f, 53.974f, 36.745f, 53.775f, 36.558f)
        lineTo(53.773f, 36.556f)
        curveTo(53.552f, 36.343f, 53.216f, 36.214f, 52.726f, 36.214f)
        horizontalLineTo(50.923f)
        verticalLineTo(39.245f)
        close()
      }
    }
    // The bottom pill, painted after the back ticket, so it covers the ticket's bottom strip
    // between y = 58 and 60. It is a 68 by 22 rectangle from (11, 58) to (79, 80), and its corner
    // radius of 11 is half its height, so both ends are full semicircles.
    path(
      fill = SolidColor(primary),
      fillAlpha = 1.0f,
      stroke = null,
      strokeAlpha = 1.0f,
      strokeLineWidth = 0.0f,
      strokeLineCap = DefaultStrokeLineCap,
      strokeLineJoin = DefaultStrokeLineJoin,
      strokeLineMiter = 4.0f,
      pathFillType = DefaultFillType,
    ) {
      moveTo(22.0f, 58.0f)
      lineTo(68.0f, 58.0f)
      // A quarter circle centered on (68, 69): starting from (68, 58), it ends 11 right and 11
      // down at (79, 69). The small-arc and sweep flags choose the corner that bulges outward.
      arcTo(
        horizontalEllipseRadius = 11.0f,
        verticalEllipseRadius = 11.0f,
        theta = 0.0f,
        isMoreThanHalf = false,
        isPositiveArc = true,
        x1 = 79.0f,
        y1 = 69.0f,
      )
      lineTo(79.0f, 69.0f)
      arcTo(
        horizontalEllipseRadius = 11.0f,
        verticalEllipseRadius = 11.0f,
        theta = 0.0f,
        isMoreThanHalf = false,
        isPositiveArc = true,
        x1 = 68.0f,
        y1 = 80.0f,
      )
      lineTo(22.0f, 80.0f)
      // The left end uses two quarter arcs around (22, 69), closing the semicircle back at the
      // start point (22, 58).
      arcTo(
        horizontalEllipseRadius = 11.0f,
        verticalEllipseRadius = 11.0f,
        theta = 0.0f,
        isMoreThanHalf = false,
        isPositiveArc = true,
        x1 = 11.0f,
        y1 = 69.0f,
      )
      lineTo(11.0f, 69.0f)
      arcTo(
        horizontalEllipseRadius = 11.0f,
        verticalEllipseRadius = 11.0f,
        theta = 0.0f,
        isMoreThanHalf = false,
        isPositiveArc = true,
        x1 = 22.0f,
        y1 = 58.0f,
      )
      close()
    }
    // Detail layer, painted last over the pill and kept within y ≈ 63.9 to 74.2, inside the pill's
    // 58 to 80 height. Its subpaths fall into four clusters along x: roughly 23.5–33.5, 34.8–44.2,
    // 45.7–55.5 and 56.3–66.7, spaced about 11 units apart.
    path(
      fill = SolidColor(secondary),
      fillAlpha = 1.0f,
      stroke = null,
      strokeAlpha = 1.0f,
      strokeLineWidth = 0.0f,
      strokeLineCap = DefaultStrokeLineCap,
      strokeLineJoin = DefaultStrokeLineJoin,
      strokeLineMiter = 4.0f,
      pathFillType = DefaultFillType,
    ) {
      // Each cluster starts with its outer outline, followed by smaller subpaths lying inside it.
      // Under the nonzero rule, whether those inner subpaths show as openings depends on their
      // winding, so reversing a subpath's point order can change what is filled.
      moveTo(24.804f, 67.5f)
      curveTo(24.606f, 67.643f, 24.397f, 67.786f, 24.188f, 67.918f)
      lineTo(23.528f, 67.115f)
      curveTo(24.826f, 66.345f, 25.926f, 65.289f, 26.85f, 63.925f)
      lineTo(27.906f, 64.156f)
      curveTo(27.752f, 64.398f, 27.587f, 64.629f, 27.422f, 64.86f)
      horizontalLineTo(31.096f)
      verticalLineTo(65.652f)
      curveTo(30.7f, 66.147f, 30.315f, 66.576f, 29.93f, 66.928f)
      horizontalLineTo(32.449f)
      verticalLineTo(70.459f)
      horizontalLineTo(29.963f)
      verticalLineTo(72.461f)
      curveTo(29.963f, 72.791f, 30.095f, 72.956f, 30.37f, 72.956f)
      horizontalLineTo(32.042f)
      curveTo(32.196f, 72.956f, 32.306f, 72.879f, 32.372f, 72.747f)
      curveTo(32.46f, 72.593f, 32.515f, 72.142f, 32.537f, 71.383f)
      lineTo(33.527f, 71.702f)
      curveTo(33.439f, 72.802f, 33.307f, 73.451f, 33.109f, 73.671f)
      curveTo(32.922f, 73.869f, 32.636f, 73.968f, 32.24f, 73.968f)
      horizontalLineTo(30.051f)
      curveTo(29.292f, 73.968f, 28.918f, 73.539f, 28.918f, 72.681f)
      verticalLineTo(70.459f)
      horizontalLineTo(28.533f)
      curveTo(28.467f, 70.657f, 28.39f, 70.844f, 28.302f, 71.02f)
      curveTo(27.73f, 72.274f, 26.377f, 73.33f, 24.221f, 74.166f)
      lineTo(23.561f, 73.352f)
      curveTo(25.453f, 72.648f, 26.685f, 71.779f, 27.279f, 70.756f)
      curveTo(27.323f, 70.646f, 27.378f, 70.547f, 27.422f, 70.459f)
      horizontalLineTo(24.804f)
      verticalLineTo(67.5f)
      close()
      // This and the next two subpaths sit inside the first outline, between x ≈ 25.5 and 31.4.
      moveTo(28.621f, 66.928f)
      curveTo(28.995f, 66.598f, 29.369f, 66.224f, 29.743f, 65.806f)
      horizontalLineTo(26.663f)
      curveTo(26.289f, 66.213f, 25.915f, 66.587f, 25.519f, 66.928f)
      horizontalLineTo(28.621f)
      close()
      moveTo(31.448f, 69.48f)
      verticalLineTo(67.896f)
      horizontalLineTo(29.006f)
      curveTo(28.984f, 68.468f, 28.918f, 68.996f, 28.819f, 69.48f)
      horizontalLineTo(31.448f)
      close()
      moveTo(27.741f, 69.48f)
      curveTo(27.851f, 68.996f, 27.928f, 68.468f, 27.961f, 67.896f)
      horizontalLineTo(25.816f)
      verticalLineTo(69.48f)
      horizontalLineTo(27.741f)
      close()
      // The second cluster begins here and spans x 34.869 to 44.197. Its pieces, including the two
      // separate strokes at 352 and 358, stay below y ≈ 74.2.
      moveTo(36.497f, 66.631f)
      lineTo(36.343f, 67.17f)
      horizontalLineTo(37.652f)
      curveTo(37.696f, 66.994f, 37.729f, 66.818f, 37.751f, 66.631f)
      horizontalLineTo(36.497f)
      close()
      moveTo(38.763f, 66.631f)
      curveTo(38.752f, 66.818f, 38.73f, 66.994f, 38.697f, 67.17f)
      horizontalLineTo(40.193f)
      verticalLineTo(66.631f)
      horizontalLineTo(38.763f)
      close()
      moveTo(41.205f, 66.631f)
      verticalLineTo(67.17f)
      horizontalLineTo(44.109f)
      curveTo(44.109f, 68.028f, 44.021f, 68.567f, 43.845f, 68.798f)
      curveTo(43.669f, 69.04f, 43.262f, 69.161f, 42.624f, 69.172f)
      curveTo(42.448f, 69.172f, 42.272f, 69.161f, 42.107f, 69.15f)
      lineTo(41.92f, 68.435f)
      curveTo(42.118f, 68.457f, 42.316f, 68.468f, 42.503f, 68.468f)
      curveTo(42.789f, 68.468f, 42.965f, 68.424f, 43.031f, 68.347f)
      curveTo(43.086f, 68.259f, 43.119f, 68.138f, 43.119f, 67.962f)
      horizontalLineTo(41.205f)
      verticalLineTo(69.106f)
      horizontalLineTo(40.193f)
      verticalLineTo(67.962f)
      horizontalLineTo(38.422f)
      curveTo(38.279f, 68.226f, 38.114f, 68.468f, 37.916f, 68.666f)
      curveTo(37.663f, 68.908f, 37.333f, 69.117f, 36.926f, 69.315f)
      horizontalLineTo(43.207f)
      verticalLineTo(72.373f)
      horizontalLineTo(42.173f)
      verticalLineTo(70.239f)
      horizontalLineTo(37.113f)
      verticalLineTo(72.373f)
      horizontalLineTo(36.09f)
      verticalLineTo(69.623f)
      curveTo(35.87f, 69.689f, 35.639f, 69.755f, 35.397f, 69.81f)
      lineTo(34.869f, 68.996f)
      curveTo(35.98f, 68.754f, 36.728f, 68.446f, 37.124f, 68.072f)
      curveTo(37.168f, 68.028f, 37.201f, 67.984f, 37.223f, 67.962f)
      horizontalLineTo(35.221f)
      lineTo(35.65f, 65.828f)
      horizontalLineTo(37.762f)
      verticalLineTo(65.289f)
      horizontalLineTo(35.32f)
      verticalLineTo(64.442f)
      horizontalLineTo(37.762f)
      verticalLineTo(63.958f)
      horizontalLineTo(38.774f)
      verticalLineTo(64.442f)
      horizontalLineTo(40.193f)
      verticalLineTo(63.958f)
      horizontalLineTo(41.205f)
      verticalLineTo(64.442f)
      horizontalLineTo(43.537f)
      verticalLineTo(66.631f)
      horizontalLineTo(41.205f)
      close()
      moveTo(38.774f, 65.289f)
      verticalLineTo(65.828f)
      horizontalLineTo(40.193f)
      verticalLineTo(65.289f)
      horizontalLineTo(38.774f)
      close()
      moveTo(41.205f, 65.289f)
      verticalLineTo(65.828f)
      horizontalLineTo(42.569f)
      verticalLineTo(65.289f)
      horizontalLineTo(41.205f)
      close()
      moveTo(40.314f, 72.153f)
      curveTo(41.733f, 72.483f, 43.031f, 72.879f, 44.197f, 73.352f)
      lineTo(43.625f, 74.221f)
      curveTo(42.382f, 73.671f, 41.106f, 73.253f, 39.786f, 72.945f)
      lineTo(40.314f, 72.153f)
      close()
      moveTo(39.093f, 70.514f)
      lineTo(40.127f, 70.613f)
      curveTo(39.984f, 71.878f, 39.654f, 72.714f, 39.137f, 73.132f)
      curveTo(38.587f, 73.66f, 37.289f, 74.012f, 35.243f, 74.166f)
      lineTo(34.825f, 73.231f)
      curveTo(36.552f, 73.154f, 37.696f, 72.923f, 38.246f, 72.527f)
      curveTo(38.73f, 72.131f, 39.005f, 71.46f, 39.093f, 70.514f)
      close()
      // The third cluster's outline spans x 45.671 to 55.472. Its one inner subpath, added next,
      // is a rectangle 52.942 − 48.113 = 4.829 wide and 69.172 − 67.269 = 1.903 tall.
      moveTo(47.101f, 66.279f)
      horizontalLineTo(48.751f)
      curveTo(48.399f, 65.575f, 48.025f, 64.959f, 47.629f, 64.409f)
      lineTo(48.553f, 63.969f)
      curveTo(48.96f, 64.563f, 49.356f, 65.212f, 49.73f, 65.916f)
      lineTo(49.004f, 66.279f)
      horizontalLineTo(51.116f)
      curveTo(51.6f, 65.531f, 52.018f, 64.75f, 52.37f, 63.914f)
      lineTo(53.415f, 64.277f)
      curveTo(53.063f, 65.025f, 52.667f, 65.685f, 52.238f, 66.279f)
      horizontalLineTo(53.954f)
      verticalLineTo(70.151f)
      horizontalLineTo(52.304f)
      verticalLineTo(72.472f)
      curveTo(52.304f, 72.813f, 52.425f, 72.989f, 52.678f, 72.989f)
      horizontalLineTo(54.086f)
      curveTo(54.207f, 72.989f, 54.295f, 72.923f, 54.35f, 72.802f)
      curveTo(54.416f, 72.67f, 54.46f, 72.274f, 54.482f, 71.603f)
      lineTo(55.472f, 71.933f)
      curveTo(55.395f, 72.923f, 55.263f, 73.517f, 55.087f, 73.715f)
      curveTo(54.911f, 73.891f, 54.636f, 73.979f, 54.284f, 73.979f)
      horizontalLineTo(52.359f)
      curveTo(51.633f, 73.979f, 51.27f, 73.55f, 51.27f, 72.692f)
      verticalLineTo(70.151f)
      horizontalLineTo(49.851f)
      curveTo(49.664f, 72.01f, 48.465f, 73.363f, 46.254f, 74.199f)
      lineTo(45.671f, 73.253f)
      curveTo(47.618f, 72.637f, 48.685f, 71.603f, 48.861f, 70.151f)
      horizontalLineTo(47.101f)
      verticalLineTo(66.279f)
      close()
      moveTo(52.942f, 69.172f)
      verticalLineTo(67.269f)
      horizontalLineTo(48.113f)
      verticalLineTo(69.172f)
      horizontalLineTo(52.942f)
      close()
      // The fourth cluster's main outline spans x 59.421 to 66.659. Three small subpaths inside it
      // follow.
      moveTo(65.977f, 66.939f)
      verticalLineTo(69.92f)
      horizontalLineTo(66.593f)
      verticalLineTo(70.888f)
      horizontalLineTo(64.008f)
      curveTo(64.58f, 71.867f, 65.46f, 72.637f, 66.659f, 73.198f)
      lineTo(66.186f, 74.188f)
      curveTo(64.811f, 73.407f, 63.81f, 72.395f, 63.172f, 71.163f)
      curveTo(62.688f, 72.34f, 61.665f, 73.352f, 60.103f, 74.188f)
      lineTo(59.421f, 73.308f)
      curveTo(60.796f, 72.67f, 61.72f, 71.856f, 62.193f, 70.888f)
      horizontalLineTo(59.795f)
      verticalLineTo(69.92f)
      horizontalLineTo(60.499f)
      verticalLineTo(67.247f)
      lineTo(60.477f, 67.258f)
      lineTo(59.861f, 66.444f)
      curveTo(60.928f, 65.762f, 61.654f, 64.915f, 62.039f, 63.914f)
      lineTo(63.051f, 64.046f)
      curveTo(62.963f, 64.288f, 62.864f, 64.519f, 62.754f, 64.739f)
      horizontalLineTo(64.976f)
      verticalLineTo(65.487f)
      curveTo(64.69f, 66.048f, 64.415f, 66.532f, 64.14f, 66.939f)
      horizontalLineTo(65.977f)
      close()
      moveTo(61.423f, 69.92f)
      horizontalLineTo(62.512f)
      curveTo(62.622f, 69.337f, 62.699f, 68.644f, 62.721f, 67.852f)
      horizontalLineTo(61.423f)
      verticalLineTo(69.92f)
      close()
      moveTo(63.513f, 69.92f)
      horizontalLineTo(65.053f)
      verticalLineTo(67.852f)
      horizontalLineTo(63.689f)
      curveTo(63.667f, 68.666f, 63.612f, 69.348f, 63.513f, 69.92f)
      close()
      moveTo(63.084f, 66.939f)
      curveTo(63.348f, 66.554f, 63.623f, 66.114f, 63.887f, 65.619f)
      horizontalLineTo(62.226f)
      curveTo(61.852f, 66.103f, 61.423f, 66.543f, 60.917f, 66.939f)
      horizontalLineTo(63.084f)
      close()
      // The leftmost part of the fourth cluster, from x 56.33 to 59.883, is drawn last as a
      // separate outline that ends back at its start point.
      moveTo(57.738f, 74.012f)
      horizontalLineTo(56.803f)
      lineTo(56.572f, 73.011f)
      curveTo(56.858f, 73.055f, 57.122f, 73.077f, 57.375f, 73.077f)
      curveTo(57.639f, 73.077f, 57.771f, 72.934f, 57.771f, 72.659f)
      verticalLineTo(70.327f)
      curveTo(57.375f, 70.481f, 56.99f, 70.613f, 56.594f, 70.745f)
      lineTo(56.33f, 69.689f)
      curveTo(56.814f, 69.579f, 57.287f, 69.436f, 57.771f, 69.26f)
      verticalLineTo(66.917f)
      horizontalLineTo(56.55f)
      verticalLineTo(65.916f)
      horizontalLineTo(57.771f)
      verticalLineTo(63.991f)
      horizontalLineTo(58.805f)
      verticalLineTo(65.916f)
      horizontalLineTo(59.839f)
      verticalLineTo(66.917f)
      horizontalLineTo(58.805f)
      verticalLineTo(68.842f)
      curveTo(59.168f, 68.666f, 59.531f, 68.49f, 59.883f, 68.292f)
      verticalLineTo(69.348f)
      curveTo(59.531f, 69.535f, 59.168f, 69.711f, 58.805f, 69.887f)
      verticalLineTo(72.923f)
      curveTo(58.805f, 73.649f, 58.442f, 74.012f, 57.738f, 74.012f)
      close()
    }
  }.build()
}
