/*
 * Builds a 16 by 16 dp white vector image on the first read of the AppIcons extension property and
 * returns that same instance on every later read. The getter checks the private field first. Only
 * when the field is null does it run the ImageVector builder, store the result and return it. The
 * single path holds three closed subpaths, drawn in viewport units that map one to one onto dp at
 * default size.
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
 * Holds the built image between reads. It stays null until the getter's first call, and nothing
 * here resets it afterwards.
 */
private var _likeNormal: ImageVector? = null
public val AppIcons.PlayLikeNormal: ImageVector
  get() {
    if (_likeNormal != null) {
      return _likeNormal!!
    }
    // The viewport equals the default size, so a path x of 7.293 lands 7.293 dp from the left edge
    // at default size. Drawing the icon larger scales every coordinate by the same factor.
    _likeNormal = Builder(name = "PlayLikeNormal", defaultWidth = 16.0.dp, defaultHeight =
        16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
      path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
          strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
          strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
        // The first subpath outlines the outer shape, starting at the top point (7.293, 0.4) and
        // returning there through close. Its end points stay between 0.4 and 15.6, leaving a
        // 0.4-unit margin inside the 16-unit viewport.
        moveTo(7.293f, 0.4f)
        curveTo(8.783f, 0.4f, 9.99f, 1.609f, 9.99f, 3.1f)
        verticalLineTo(5.3f)
        horizontalLineTo(13.586f)
        curveTo(14.17f, 5.295f, 14.726f, 5.547f, 15.109f, 5.987f)
        curveTo(15.494f, 6.43f, 15.665f, 7.02f, 15.577f, 7.6f)
        verticalLineTo(7.601f)
        lineTo(14.612f, 13.9f)
        curveTo(14.463f, 14.883f, 13.615f, 15.606f, 12.621f, 15.599f)
        verticalLineTo(15.6f)
        horizontalLineTo(2.629f)
        verticalLineTo(15.599f)
        curveTo(1.51f, 15.613f, 0.555f, 14.79f, 0.405f, 13.68f)
        curveTo(0.402f, 13.653f, 0.4f, 13.626f, 0.4f, 13.6f)
        verticalLineTo(8.699f)
        curveTo(0.4f, 8.672f, 0.402f, 8.646f, 0.405f, 8.619f)
        curveTo(0.55f, 7.549f, 1.471f, 6.608f, 2.629f, 6.623f)
        verticalLineTo(6.622f)
        horizontalLineTo(4.141f)
        lineTo(6.744f, 0.757f)
        curveTo(6.84f, 0.54f, 7.056f, 0.4f, 7.293f, 0.4f)
        close()
        // The second subpath lies inside the first, spanning x 5.096 to about 14.4 and y 1.647 to
        // 14.4. Under the default fill type, how it combines with the outer outline depends on its
        // winding direction.
        moveTo(5.096f, 7.428f)
        verticalLineTo(14.4f)
        horizontalLineTo(12.628f)
        curveTo(13.025f, 14.405f, 13.366f, 14.114f, 13.426f, 13.72f)
        verticalLineTo(13.719f)
        lineTo(14.391f, 7.419f)
        curveTo(14.425f, 7.187f, 14.358f, 6.951f, 14.204f, 6.774f)
        curveTo(14.05f, 6.597f, 13.827f, 6.497f, 13.593f, 6.5f)
        horizontalLineTo(9.391f)
        curveTo(9.059f, 6.5f, 8.79f, 6.232f, 8.79f, 5.9f)
        verticalLineTo(3.1f)
        curveTo(8.79f, 2.398f, 8.309f, 1.812f, 7.661f, 1.647f)
        lineTo(5.096f, 7.428f)
        close()
        // The third subpath is a separate block spanning x 1.6 to 3.896 and y 7.822 to 14.399.
        moveTo(2.618f, 7.822f)
        curveTo(2.151f, 7.814f, 1.686f, 8.214f, 1.6f, 8.752f)
        verticalLineTo(13.544f)
        curveTo(1.68f, 14.043f, 2.113f, 14.408f, 2.618f, 14.399f)
        horizontalLineTo(3.896f)
        verticalLineTo(7.822f)
        horizontalLineTo(2.618f)
        close()
      }
    }.build()
    // The field is non-null here because the assignment above has just run.
    return _likeNormal!!
  }
