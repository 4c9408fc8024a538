/*
 * Builds a 16 by 16 dp white vector image the first time the AppIcons extension property is read,
 * keeps it in a private field and returns that instance on every later read. All subpaths share
 * one path and one fill. Inner outlines wind opposite to the outlines that enclose them, so under
 * the default nonzero rule they cut holes rather than adding solid area.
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
 * Null until the getter first runs. It is reused on every read after that.
 */
private var _resolution: ImageVector? = null
public val AppIcons.PlayResolution: ImageVector
  get() {
    if (_resolution != null) {
      return _resolution!!
    }
    _resolution = Builder(name = "PlayResolution", defaultWidth = 16.0.dp, defaultHeight =
        16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
      path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
          strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
        // The outer rounded square spans 0.4 to 15.6 on both axes with corner radius 2.1, and it
        // runs clockwise on screen.
        moveTo(13.5f, 0.4f)
        curveTo(14.66f, 0.4f, 15.6f, 1.34f, 15.6f, 2.5f)
        verticalLineTo(13.5f)
        curveTo(15.6f, 14.66f, 14.66f, 15.6f, 13.5f, 15.6f)
        horizontalLineTo(2.5f)
        curveTo(1.34f, 15.6f, 0.4f, 14.66f, 0.4f, 13.5f)
        verticalLineTo(2.5f)
        curveTo(0.4f, 1.34f, 1.34f, 0.4f, 2.5f, 0.4f)
        horizontalLineTo(13.5f)
        close()
        // This inset square runs counterclockwise, so its winding cancels the outer square's. That
        // leaves a frame 1.2 units wide, since 1.6 minus 0.4 is 1.2.
        moveTo(2.5f, 1.6f)
        curveTo(2.003f, 1.6f, 1.6f, 2.003f, 1.6f, 2.5f)
        verticalLineTo(13.5f)
        curveTo(1.6f, 13.997f, 2.003f, 14.4f, 2.5f, 14.4f)
        horizontalLineTo(13.5f)
        curveTo(13.997f, 14.4f, 14.4f, 13.997f, 14.4f, 13.5f)
        verticalLineTo(2.5f)
        curveTo(14.4f, 2.003f, 13.997f, 1.6f, 13.5f, 1.6f)
        horizontalLineTo(2.5f)
        close()
        // Two vertical bars, x 3.0 to 4.199 and 6.43 to 7.629, both about 1.2 wide, joined by a
        // crossbar between y 7.4 and 8.6. The whole shape spans y 4.9 to 11.1.
        moveTo(7.029f, 4.9f)
        curveTo(7.361f, 4.9f, 7.629f, 5.169f, 7.629f, 5.5f)
        verticalLineTo(10.5f)
        curveTo(7.629f, 10.831f, 7.361f, 11.1f, 7.029f, 11.1f)
        curveTo(6.698f, 11.1f, 6.43f, 10.831f, 6.43f, 10.5f)
        verticalLineTo(8.6f)
        horizontalLineTo(4.199f)
        verticalLineTo(10.5f)
        curveTo(4.199f, 10.831f, 3.931f, 11.1f, 3.6f, 11.1f)
        curveTo(3.268f, 11.1f, 3.0f, 10.831f, 3.0f, 10.5f)
        verticalLineTo(5.5f)
        curveTo(3.0f, 5.169f, 3.268f, 4.9f, 3.6f, 4.9f)
        curveTo(3.931f, 4.9f, 4.199f, 5.169f, 4.199f, 5.5f)
        verticalLineTo(7.4f)
        horizontalLineTo(6.43f)
        verticalLineTo(5.5f)
        curveTo(6.43f, 5.169f, 6.698f, 4.9f, 7.029f, 4.9f)
        close()
        // Outline with a straight left side at x 8.572 and a right side curving out to (13.2,
        // 8.0), spanning y 4.9 to 11.1. It runs clockwise.
        moveTo(10.101f, 4.9f)
        curveTo(11.813f, 4.9f, 13.2f, 6.288f, 13.2f, 8.0f)
        curveTo(13.2f, 9.712f, 11.813f, 11.099f, 10.101f, 11.1f)
        horizontalLineTo(9.172f)
        curveTo(8.84f, 11.1f, 8.572f, 10.831f, 8.572f, 10.5f)
        verticalLineTo(5.5f)
        curveTo(8.572f, 5.169f, 8.84f, 4.9f, 9.172f, 4.9f)
        horizontalLineTo(10.101f)
        close()
        // The inner counter runs counterclockwise, so it is cut out of the outline above. Its
        // bounds, x 9.771 to 12.0 and y 6.1 to 9.9, leave strokes of about 1.2 units on every
        // side, matching the frame and the bars.
        moveTo(9.771f, 9.9f)
        horizontalLineTo(10.101f)
        curveTo(11.15f, 9.9f, 12.0f, 9.049f, 12.0f, 8.0f)
        curveTo(12.0f, 6.951f, 11.15f, 6.1f, 10.101f, 6.1f)
        horizontalLineTo(9.771f)
        verticalLineTo(9.9f)
        close()
      }
    }.build()
    return _resolution!!
  }
