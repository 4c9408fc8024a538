package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Filled disc with a white check stroked on top. The fill is read when the vector is built. The
 * cached _Check1 is reused only while the same fill is passed; another fill rebuilds it.
 */
public fun AppIcons.Check1(fill: Brush = SolidColor(Color(0xFF00D5FF))): ImageVector {
    if (_Check1 != null && _Check1Fill == fill) {
        return _Check1!!
    }
    _Check1Fill = fill
    _Check1 = Builder(name = "Check1", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth
            = 16.0f, viewportHeight = 16.0f).apply {
        path(fill = fill, stroke = null, strokeLineWidth = 1.0f, strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
            // Circle of radius 7.5 around (8, 8), made of eight cubic segments of 45 degrees each.
            moveTo(8.0f, 0.5f)
            curveTo(10.0711f, 0.5f, 11.9461f, 1.3395f, 13.3033f, 2.6967f)
            curveTo(14.6605f, 4.0539f, 15.5f, 5.929f, 15.5f, 8.0f)
            curveTo(15.5f, 10.071f, 14.6605f, 11.9461f, 13.3033f, 13.3033f)
            curveTo(11.9461f, 14.6605f, 10.0711f, 15.5f, 8.0f, 15.5f)
            curveTo(5.929f, 15.5f, 4.0539f, 14.6605f, 2.6967f, 13.3033f)
            curveTo(1.3395f, 11.9461f, 0.5f, 10.071f, 0.5f, 8.0f)
            curveTo(0.5f, 5.929f, 1.3395f, 4.0539f, 2.6967f, 2.6967f)
            curveTo(4.0539f, 1.3395f, 5.929f, 0.5f, 8.0f, 0.5f)
            close()
        }
        // This path is drawn after the disc, so it paints on top of it. The path stays open, so
        // both ends get round caps.
        path(fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 1.2f, strokeLineCap =
                StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
            moveTo(5.6f, 8.6f)
            lineTo(7.7f, 10.7f)
            lineTo(11.9f, 6.5f)
        }
    }
    .build()
    return _Check1!!
}

private var _Check1: ImageVector? = null

private var _Check1Fill: Brush? = null

/**
 * Gives the icon with the default fill, rebuilding _Check1 if it was cached with another fill.
 */
public val AppIcons.check1: ImageVector
    get() {
        return Check1()
    }
