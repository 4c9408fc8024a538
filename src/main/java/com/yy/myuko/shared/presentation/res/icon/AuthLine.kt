/*
 * Defines a 152 by 10 wavy line drawn only as a stroke. A lazy delegate builds it on first access,
 * and every AppIcons receiver shares that one instance.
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

/**
 * LazyThreadSafetyMode.NONE skips locking, so the first read is expected to come from a single
 * thread.
 */
val AppIcons.AuthLine: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder(
        name = "AuthLine",
        defaultWidth = 152.dp,
        defaultHeight = 10.dp,
        viewportWidth = 152f,
        viewportHeight = 10f
    ).apply {
        // Only the stroke is drawn, at 80 percent alpha; because fill is null, fillAlpha has no
        // effect. The 4-unit stroke extends 2 units to each side of the curve, so at the start
        // point, y = 7.48, it reaches 9.48, which is still inside the viewport height of 10.
        path(
            fill = null,
            fillAlpha = 0.8f,
            stroke = SolidColor(Color(0xFF11D8FF)),
            strokeAlpha = 0.8f,
            strokeLineWidth = 4.0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4.0f,
            pathFillType = DefaultFillType
        ) {
            moveTo(1f, 7.48f)
            curveTo(25.63f, -5.72f, 30.88f, 9.32f, 43.72f, 7.48f)
            curveTo(56.56f, 5.64f, 71.74f, -0.17f, 88.22f, 5.74f)
            curveTo(104.69f, 11.65f, 151f, 2.09f, 151f, 2.09f)
        }
    }.build()
}
