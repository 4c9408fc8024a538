/*
 * Lazily builds a 16dp X mark as a single closed outline and caches it in a private top-level var,
 * so later reads reuse the built instance.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val AppIcons.PlayCommentClose: ImageVector
    get() {
        if (_PlayCommentClose != null) {
            return _PlayCommentClose!!
        }
        _PlayCommentClose = Builder(name = "PlayCommentClose", defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // The outline never crosses itself, so EvenOdd fills the same area NonZero would, and
            // changing the fill type alone does not alter the icon.
            path(fill = SolidColor(Color(0xFF1A1A1A)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = EvenOdd) {
                // The path traces the X clockwise from its top-right end. Each bar end is rounded
                // by two cubic curves, and straight lines run in to the four inner corners around
                // the crossing.
                moveTo(13.504f, 1.505f)
                curveTo(13.778f, 1.231f, 14.221f, 1.231f, 14.495f, 1.505f)
                curveTo(14.768f, 1.778f, 14.768f, 2.222f, 14.495f, 2.495f)
                // The inner corners sit about 0.99 units from the crossing at (7.999,7.999), for
                // example 8.99 - 7.999 = 0.991. This makes each bar about 0.991 × √2 ≈ 1.4 units
                // wide.
                lineTo(8.99f, 7.999f)
                lineTo(14.496f, 13.505f)
                curveTo(14.769f, 13.778f, 14.769f, 14.222f, 14.496f, 14.495f)
                curveTo(14.222f, 14.768f, 13.779f, 14.768f, 13.505f, 14.495f)
                lineTo(7.999f, 8.989f)
                lineTo(2.495f, 14.495f)
                curveTo(2.221f, 14.768f, 1.778f, 14.768f, 1.504f, 14.495f)
                curveTo(1.231f, 14.222f, 1.231f, 13.778f, 1.504f, 13.505f)
                lineTo(7.009f, 7.999f)
                lineTo(1.505f, 2.495f)
                curveTo(1.232f, 2.222f, 1.232f, 1.778f, 1.505f, 1.505f)
                curveTo(1.779f, 1.231f, 2.222f, 1.231f, 2.496f, 1.505f)
                lineTo(7.999f, 7.009f)
                lineTo(13.504f, 1.505f)
                close()
            }
        }
        .build()
        return _PlayCommentClose!!
    }

@Suppress("ObjectPropertyName")
private var _PlayCommentClose: ImageVector? = null
