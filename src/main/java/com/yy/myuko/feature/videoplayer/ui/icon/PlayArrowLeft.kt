/*
 * Builds the white single-chevron left arrow on the first read of the getter, stores it in the
 * private backing field and returns that stored instance on every later read.
 */
package com.yy.myuko.feature.videoplayer.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Left-arrow (chevron) glyph.
 */
@Suppress("ObjectPropertyName")
private var _PlayArrowLeft: ImageVector? = null

val PlayArrowLeft: ImageVector
    get() {
        if (_PlayArrowLeft != null) return _PlayArrowLeft!!

        _PlayArrowLeft = ImageVector.Builder(
            name = "PlayArrowLeft",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                // One closed outline: the rounded top cap, the outer edge to the rounded tip near
                // (0.4, 8), the outer edge to the rounded bottom cap, then the inner edges back
                // through the notch at (1.848, 8.0).
                moveTo(8.424f, 0.576f)
                curveTo(8.19f, 0.342f, 7.81f, 0.342f, 7.576f, 0.576f)
                lineTo(0.576f, 7.576f)
                curveTo(0.342f, 7.810f, 0.342f, 8.190f, 0.576f, 8.424f)
                lineTo(7.576f, 15.424f)
                curveTo(7.811f, 15.658f, 8.190f, 15.658f, 8.424f, 15.424f)
                curveTo(8.658f, 15.190f, 8.658f, 14.811f, 8.424f, 14.576f)
                // The arms are 1.2 units thick, because the upper arm's edges lie on x + y = 8.152
                // and x + y = 9.848.
                lineTo(1.848f, 8.0f)
                lineTo(8.424f, 1.424f)
                curveTo(8.658f, 1.190f, 8.658f, 0.810f, 8.424f, 0.576f)
                close()
            }
        }.build()

        return _PlayArrowLeft!!
    }
