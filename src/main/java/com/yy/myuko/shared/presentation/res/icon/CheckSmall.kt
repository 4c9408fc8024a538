/*
 * Builds a 16 by 16 stroke-only check mark, made of two line segments with round caps and joins,
 * on the first read of the AppIcons extension property. The getter returns the cached instance on
 * every later read.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.checkSmall: ImageVector
    get() {
        if (_CheckSmall != null) {
            return _CheckSmall!!
        }
        _CheckSmall = Builder(name = "CheckSmall", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = null, stroke = SolidColor(Color(0xFF1A1A1A)), strokeLineWidth = 1.2f,
                    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                // The path is left open and its fill is null, so only the 1.2-wide stroke is
                // drawn. Both segments are at 45 degrees: the first is 3.3333 × √2 ≈ 4.71 units
                // long and the second 6.6667 × √2 ≈ 9.43 units.
                moveTo(3.0f, 8.0f)
                lineTo(6.3333f, 11.3333f)
                lineTo(13.0f, 4.6667f)
            }
        }
        .build()
        return _CheckSmall!!
    }

private var _CheckSmall: ImageVector? = null
