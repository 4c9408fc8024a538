/*
 * Builds a 16 by 16 dp single-colour vector icon on first access and stores it in a private
 * top-level variable, so later reads return the same ImageVector. The getter checks that variable,
 * and if it is empty it runs ImageVector.Builder with one filled path and stores the result before
 * returning it. The path draws a rounded square frame with two horizontal rounded bars inside it,
 * and the upper bar is longer than the lower one.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.GetDownHere: ImageVector
    get() {
        // On a cache hit the getter returns the instance from an earlier call, so the path data
        // below runs only while the variable is still null.
        if (_getDownHere != null) {
            return _getDownHere!!
        }
        // The 16 by 16 viewport matches the 16 dp default size, so one path unit maps to one dp
        // when drawn at default size.
        _getDownHere = ImageVector.Builder(name = "GetDownHere", defaultWidth = 16.dp, defaultHeight
                = 16.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                moveTo(x = 13.833f, y = 0.9004f)
                curveTo(14.766f, 0.9004f, 15.5994f, 1.6124f, 15.5996f, 2.583f)
                verticalLineTo(y = 13.417f)
                curveTo(15.5994f, 14.3876f, 14.766f, 15.0996f, 13.833f, 15.0996f)
                horizontalLineTo(x = 2.167f)
                curveTo(1.2341f, 15.0996f, 0.4006f, 14.3876f, 0.4004f, 13.417f)
                verticalLineTo(y = 2.583f)
                curveTo(0.4006f, 1.6124f, 1.2341f, 0.9004f, 2.167f, 0.9004f)
                horizontalLineTo(x = 13.833f)
                close()
                // The inner contour is inset by 1.2 units on every edge (for example x 0.4 outer,
                // 1.6 inner). It is traced in the opposite turning direction to the outer one, so
                // the default non-zero fill leaves it hollow and paints only a 1.2-unit frame.
                moveTo(x = 2.167f, y = 2.0996f)
                curveTo(1.8116f, 2.0996f, 1.5998f, 2.3573f, 1.5996f, 2.583f)
                verticalLineTo(y = 13.417f)
                curveTo(1.5998f, 13.6428f, 1.8116f, 13.9004f, 2.167f, 13.9004f)
                horizontalLineTo(x = 13.833f)
                curveTo(14.1885f, 13.9004f, 14.4002f, 13.6428f, 14.4004f, 13.417f)
                verticalLineTo(y = 2.583f)
                curveTo(14.4002f, 2.3573f, 14.1885f, 2.0996f, 13.833f, 2.0996f)
                horizontalLineTo(x = 2.167f)
                close()
                // The lower bar runs from x 3.51 to 9.77 and is 1.2 units tall. Its paired curves
                // give rounded ends of about 0.6 units radius, which makes a pill shape.
                moveTo(x = 9.167f, y = 10.7891f)
                curveTo(9.4983f, 10.7891f, 9.7666f, 11.0573f, 9.7666f, 11.3887f)
                curveTo(9.7666f, 11.72f, 9.4983f, 11.9882f, 9.167f, 11.9883f)
                horizontalLineTo(x = 4.1113f)
                curveTo(3.78f, 11.9883f, 3.5117f, 11.7201f, 3.5117f, 11.3887f)
                curveTo(3.5117f, 11.0573f, 3.78f, 10.7891f, 4.1113f, 10.7891f)
                horizontalLineTo(x = 9.167f)
                close()
                // The upper bar is built the same way but reaches x 12.49, so it is longer than
                // the lower bar. It lies inside the hollow, so it is painted.
                moveTo(x = 11.8887f, y = 8.0674f)
                curveTo(12.2201f, 8.0674f, 12.4893f, 8.3356f, 12.4893f, 8.667f)
                curveTo(12.4893f, 8.9984f, 12.2201f, 9.2666f, 11.8887f, 9.2666f)
                horizontalLineTo(x = 4.1113f)
                curveTo(3.78f, 9.2666f, 3.5117f, 8.9984f, 3.5117f, 8.667f)
                curveTo(3.5117f, 8.3356f, 3.78f, 8.0674f, 4.1113f, 8.0674f)
                horizontalLineTo(x = 11.8887f)
                close()
            }
        }
        .build()
        return _getDownHere!!
    }

/**
 * Stays null until the getter first runs, and nothing here sets it back to null.
 */
private var _getDownHere: ImageVector? = null
