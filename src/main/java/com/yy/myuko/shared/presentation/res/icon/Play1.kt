/*
 * Builds a 24 by 24 dp icon once, on the first read of AppIcons.Play1, and keeps it in _play1 so
 * every later read returns that same ImageVector. The icon is a right-pointing triangle with
 * rounded corners, filled opaque dark gray (ARGB 0xFF1A1A1A).
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val AppIcons.Play1: ImageVector
    get() {
        // A stored instance skips the builder entirely, so only the first read pays for building
        // the path.
        if (_play1 != null) {
            return _play1!!
        }
        _play1 = ImageVector.Builder(
            name = "Play1",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF1A1A1A)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType,
            ) {
                // Tracing the path gives a flat left edge at x = 3 from y 3.17 to 20.83, and two
                // slanted edges that meet near x = 21 around y = 12, with each corner softened by
                // a cubic curve.
                moveTo(3.0f, 3.1679f)
                curveTo(3.0001f, 1.9062f, 4.3932f, 1.0653f, 5.458f, 1.7382f)
                lineTo(20.2017f, 10.5698f)
                curveTo(21.2664f, 11.1586f, 21.2665f, 12.8418f, 20.2017f, 13.4306f)
                lineTo(5.458f, 22.2621f)
                curveTo(4.3933f, 22.935f, 3.0003f, 22.0939f, 3.0f, 20.8325f)
                verticalLineTo(3.1679f)
                close()
            }
        }.build()
        return _play1!!
    }

private var _play1: ImageVector? = null
