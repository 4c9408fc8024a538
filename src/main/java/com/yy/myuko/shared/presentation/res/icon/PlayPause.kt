/*
 * Builds a 22 by 22 dp white vector image on the first read of the AppIcons extension property and
 * caches it in a private field for later reads. Its single path holds two closed subpaths. Each is
 * a vertical bar with rounded ends spanning y 1.375 to 20.625, one on each side of the centre line
 * x 11.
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
 * Starts null and holds the built image after the first read.
 */
private var _pause: ImageVector? = null
public val AppIcons.PlayPause: ImageVector
  get() {
    if (_pause != null) {
      return _pause!!
    }
    _pause = Builder(name = "PlayPause", defaultWidth = 22.0.dp, defaultHeight = 22.0.dp,
        viewportWidth = 22.0f, viewportHeight = 22.0f).apply {
      path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
          strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
        // Left bar, from x 2.75 to 7.487, so about 4.74 units wide.
        moveTo(5.119f, 1.375f)
        curveTo(6.427f, 1.375f, 7.487f, 2.452f, 7.487f, 3.781f)
        verticalLineTo(18.219f)
        curveTo(7.487f, 19.547f, 6.427f, 20.625f, 5.119f, 20.625f)
        curveTo(3.811f, 20.625f, 2.75f, 19.547f, 2.75f, 18.219f)
        verticalLineTo(3.781f)
        curveTo(2.75f, 2.453f, 3.811f, 1.375f, 5.119f, 1.375f)
        close()
        // Right bar, from x 14.511 to 19.249. Its edges mirror the left bar's about x 11 to within
        // about 0.002 units; for example, 22 minus 7.487 is 14.513.
        moveTo(16.88f, 1.375f)
        curveTo(18.188f, 1.375f, 19.249f, 2.452f, 19.249f, 3.781f)
        verticalLineTo(18.219f)
        curveTo(19.248f, 19.547f, 18.188f, 20.625f, 16.88f, 20.625f)
        curveTo(15.572f, 20.625f, 14.512f, 19.547f, 14.511f, 18.219f)
        verticalLineTo(3.781f)
        curveTo(14.511f, 2.453f, 15.572f, 1.375f, 16.88f, 1.375f)
        close()
      }
    }.build()
    return _pause!!
  }
