/*
 * Builds a filled downward chevron on a 24 by 24 viewport at 24dp, and caches it on the first read
 * of the AppIcons extension property so later reads return the same instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.chevronDown: ImageVector
    get() {
        if (_ChevronDown != null) {
            return _ChevronDown!!
        }
        _ChevronDown = Builder(name = "ChevronDown", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth = 1.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                moveTo(7.41f, 8.59f)
                // Inner apex of the chevron. The outer tip sits at (12, 16), 2.83 units lower, so
                // each 45-degree arm is 2.83 / √2 ≈ 2 units thick.
                lineTo(12.0f, 13.17f)
                lineTo(16.59f, 8.59f)
                lineTo(18.0f, 10.0f)
                lineTo(12.0f, 16.0f)
                lineTo(6.0f, 10.0f)
                // This point repeats the starting point, so close() adds a segment of zero length.
                lineTo(7.41f, 8.59f)
                close()
            }
        }
        .build()
        return _ChevronDown!!
    }

private var _ChevronDown: ImageVector? = null
