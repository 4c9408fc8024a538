/*
 * Builds a 40 by 40 dp two-layer vector image on the first read of the AppIcons extension property
 * and returns the cached instance afterwards. Paths are painted in the order they are added, so
 * the translucent dark disc goes down first and the white shapes sit on top of it. Both layers
 * share the 40-unit viewport, which maps one unit to one dp at default size.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Cached image. It stays null until the getter first builds it, and after that every read returns
 * it without rebuilding.
 */
private var _locked: ImageVector? = null
public val AppIcons.PlayLocked: ImageVector
  get() {
    if (_locked != null) {
      return _locked!!
    }
    _locked = Builder(name = "PlayLocked", defaultWidth = 40.0.dp, defaultHeight = 40.0.dp,
        viewportWidth = 40.0f, viewportHeight = 40.0f).apply {
      // The colour 0xFF1A1A1A carries full alpha, but fillAlpha 0.36 paints the disc at 36 percent
      // opacity, so whatever lies behind the icon shows through.
      path(fill = SolidColor(Color(0xFF1A1A1A)), fillAlpha = 0.36f, stroke = null,
          strokeLineWidth = 0.0f, strokeLineCap = DefaultStrokeLineCap,
          strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
          pathFillType = DefaultFillType) {
        // Traces a full circle of radius 20 centred on (20, 20) as four 90-degree arcs: top (20,
        // 0) to right (40, 20), then bottom (20, 40), then left (0, 20), then back to the top.
        // Each arc spans a quarter turn, so isMoreThanHalf is false. Each lineTo repeats the point
        // the pen is already at and adds no length.
        moveTo(20.0f, 0.0f)
        lineTo(20.0f, 0.0f)
        arcTo(20.0f, 20.0f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 40.0f, 20.0f)
        lineTo(40.0f, 20.0f)
        arcTo(20.0f, 20.0f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 20.0f, 40.0f)
        lineTo(20.0f, 40.0f)
        arcTo(20.0f, 20.0f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 0.0f, 20.0f)
        lineTo(0.0f, 20.0f)
        arcTo(20.0f, 20.0f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 20.0f, 0.0f)
        close()
      }
      // White layer drawn over the disc, made of four closed subpaths that all lie within x 11.125
      // to 28.875 and y 10.5 to 29.5. The shapes are centred horizontally, since 20 minus 11.125
      // and 28.875 minus 20 are both 8.875.
      path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
          strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
        moveTo(20.0f, 10.5f)
        curveTo(22.794f, 10.501f, 25.083f, 12.727f, 25.083f, 15.503f)
        verticalLineTo(18.157f)
        horizontalLineTo(26.875f)
        curveTo(27.98f, 18.157f, 28.875f, 19.052f, 28.875f, 20.156f)
        verticalLineTo(27.5f)
        curveTo(28.875f, 28.605f, 27.98f, 29.5f, 26.875f, 29.5f)
        horizontalLineTo(13.125f)
        curveTo(12.02f, 29.5f, 11.125f, 28.605f, 11.125f, 27.5f)
        verticalLineTo(20.156f)
        curveTo(11.125f, 19.052f, 12.02f, 18.157f, 13.125f, 18.157f)
        horizontalLineTo(14.917f)
        verticalLineTo(15.503f)
        curveTo(14.917f, 12.727f, 17.206f, 10.5f, 20.0f, 10.5f)
        close()
        // This rectangle is inset by 1.5 units on every side of the lower body outlined above:
        // 11.125 + 1.5 = 12.625 and 18.157 + 1.5 ≈ 19.656. With nonzero filling, its winding
        // relative to the outer outline decides whether a 1.5-unit band or a solid block is
        // painted.
        moveTo(13.125f, 19.656f)
        curveTo(12.849f, 19.656f, 12.625f, 19.88f, 12.625f, 20.156f)
        verticalLineTo(27.5f)
        curveTo(12.625f, 27.776f, 12.849f, 28.0f, 13.125f, 28.0f)
        horizontalLineTo(26.875f)
        curveTo(27.151f, 28.0f, 27.375f, 27.776f, 27.375f, 27.5f)
        verticalLineTo(20.156f)
        curveTo(27.375f, 19.88f, 27.151f, 19.656f, 26.875f, 19.656f)
        horizontalLineTo(13.125f)
        close()
        // Small rounded bar from x 19.249 to 20.75 and y 21.985 to 25.671, centred on x 20.
        moveTo(20.0f, 21.985f)
        curveTo(20.414f, 21.985f, 20.75f, 22.32f, 20.75f, 22.734f)
        verticalLineTo(24.922f)
        curveTo(20.75f, 25.336f, 20.414f, 25.671f, 20.0f, 25.671f)
        curveTo(19.586f, 25.671f, 19.249f, 25.336f, 19.249f, 24.922f)
        verticalLineTo(22.734f)
        curveTo(19.249f, 22.32f, 19.586f, 21.985f, 20.0f, 21.985f)
        close()
        // Region from y 12.0 to 18.157 between x 16.416 and 23.583. It is inset about 1.5 units
        // from the first subpath's upper part, which spans x 14.917 to 25.083 over the same y
        // range.
        moveTo(20.0f, 12.0f)
        curveTo(18.008f, 12.0f, 16.416f, 13.581f, 16.416f, 15.503f)
        verticalLineTo(18.157f)
        horizontalLineTo(23.583f)
        verticalLineTo(15.503f)
        curveTo(23.583f, 13.581f, 21.992f, 12.0f, 20.0f, 12.0f)
        close()
      }
    }.build()
    return _locked!!
  }
