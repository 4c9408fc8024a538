/*
 * Builds a 22 by 22 dp white vector image on the first read of the AppIcons extension property,
 * stores it in a private field and returns that same instance on later reads. One path holds two
 * closed subpaths that never overlap: a rounded vertical bar on the right and a rounded
 * three-sided shape to its left.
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
 * Null until the first read. The getter fills it once and reuses it after that.
 */
private var _next: ImageVector? = null
public val AppIcons.PlayNext: ImageVector
  get() {
    if (_next != null) {
      return _next!!
    }
    _next = Builder(name = "PlayNext", defaultWidth = 22.0.dp, defaultHeight = 22.0.dp,
        viewportWidth = 22.0f, viewportHeight = 22.0f).apply {
      path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
          strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
        // The bar spans x 15.959 to 20.625 and y 1.375 to 20.625. The curves at each end give it
        // half-round caps about 4.67 units wide.
        moveTo(18.293f, 1.375f)
        curveTo(19.581f, 1.375f, 20.625f, 2.453f, 20.625f, 3.781f)
        verticalLineTo(18.219f)
        curveTo(20.625f, 19.547f, 19.581f, 20.625f, 18.293f, 20.625f)
        curveTo(17.004f, 20.625f, 15.959f, 19.547f, 15.959f, 18.219f)
        verticalLineTo(3.781f)
        curveTo(15.959f, 2.452f, 17.004f, 1.375f, 18.293f, 1.375f)
        close()
        // Rounded triangle with its left edge on x 1.375 and its tip at (15.375, 11), which is the
        // vertical middle of the 22-unit viewport. The tip stops 0.584 units short of the bar at x
        // 15.959, which keeps the two subpaths apart.
        moveTo(2.003f, 1.511f)
        curveTo(2.389f, 1.304f, 2.854f, 1.336f, 3.211f, 1.593f)
        lineTo(14.877f, 10.013f)
        curveTo(15.189f, 10.238f, 15.375f, 10.607f, 15.375f, 11.0f)
        curveTo(15.375f, 11.392f, 15.188f, 11.761f, 14.877f, 11.986f)
        lineTo(3.211f, 20.406f)
        curveTo(2.854f, 20.663f, 2.389f, 20.695f, 2.003f, 20.488f)
        curveTo(1.618f, 20.281f, 1.375f, 19.869f, 1.375f, 19.42f)
        verticalLineTo(2.578f)
        curveTo(1.375f, 2.13f, 1.618f, 1.718f, 2.003f, 1.511f)
        close()
      }
    }.build()
    return _next!!
  }
