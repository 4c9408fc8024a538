/*
 * Builds the three private status glyphs for toasts, each as an 18 by 18 dp ImageVector whose
 * viewport is also 18 units, so one path unit equals one dp. Every glyph is a single path filled
 * with the color passed in. The path draws a ring from an outer and an inner circle, then a symbol
 * inside the ring. Because the fill is one solid color, recoloring needs only a different argument
 * or an Icon tint.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Toast 图标定义
 */

// 创建错误图标
private fun createErrorIcon(color: Color): ImageVector {
    return ImageVector.Builder(
        name = "ToastError",
        defaultWidth = 18.dp,
        defaultHeight = 18.dp,
        viewportWidth = 18f,
        viewportHeight = 18f
    ).addPath(
        pathData = PathBuilder().apply {
            // Draws the outer circle, radius 9 about (9, 9), clockwise as four cubic arcs. Each
            // control point sits 4.971 units from its end point, about 0.552 of the radius, the
            // usual quarter-circle approximation; check: 9 - 4.971 = 4.029.
            moveTo(9f, 0f)
            curveTo(13.971f, 0f, 18f, 4.029f, 18f, 9f)
            curveTo(18f, 13.971f, 13.971f, 18f, 9f, 18f)
            curveTo(4.029f, 18f, 0f, 13.971f, 0f, 9f)
            curveTo(0f, 4.029f, 4.029f, 0f, 9f, 0f)
            close()
            // Draws the inner circle, radius 7.5, the other way round (left side first). Under the
            // default nonzero fill its winding cancels the outer one, so only the 1.5 unit ring
            // between them is painted. Drawing it in the same direction would fill the whole disc.
            moveTo(9f, 1.5f)
            curveTo(4.858f, 1.5f, 1.5f, 4.858f, 1.5f, 9f)
            curveTo(1.5f, 13.142f, 4.858f, 16.5f, 9f, 16.5f)
            curveTo(13.142f, 16.5f, 16.5f, 13.142f, 16.5f, 9f)
            curveTo(16.5f, 4.858f, 13.142f, 1.5f, 9f, 1.5f)
            close()
            // Draws the cross as one closed outline of two diagonal bars 1.5 units thick with
            // rounded ends. Each lineTo pair runs from a bar end into the notch where the bars
            // meet; for example, 9 - 7.939 = 1.061, which is half the bar width times the square
            // root of 2.
            moveTo(6.22f, 6.22f)
            curveTo(6.513f, 5.927f, 6.987f, 5.927f, 7.28f, 6.22f)
            lineTo(9f, 7.939f)
            lineTo(10.72f, 6.22f)
            curveTo(11.013f, 5.927f, 11.487f, 5.927f, 11.78f, 6.22f)
            curveTo(12.073f, 6.513f, 12.073f, 6.987f, 11.78f, 7.28f)
            lineTo(10.061f, 9f)
            lineTo(11.78f, 10.72f)
            curveTo(12.073f, 11.013f, 12.073f, 11.487f, 11.78f, 11.78f)
            curveTo(11.487f, 12.073f, 11.013f, 12.073f, 10.72f, 11.78f)
            lineTo(9f, 10.061f)
            lineTo(7.28f, 11.78f)
            curveTo(6.987f, 12.073f, 6.513f, 12.073f, 6.22f, 11.78f)
            curveTo(5.927f, 11.487f, 5.927f, 11.013f, 6.22f, 10.72f)
            lineTo(7.939f, 9f)
            lineTo(6.22f, 7.28f)
            curveTo(5.927f, 6.987f, 5.927f, 6.513f, 6.22f, 6.22f)
            close()
        }.nodes,
        fill = SolidColor(color)
    ).build()
}

// 创建成功图标
private fun createSuccessIcon(color: Color): ImageVector {
    return ImageVector.Builder(
        name = "ToastSuccess",
        defaultWidth = 18.dp,
        defaultHeight = 18.dp,
        viewportWidth = 18f,
        viewportHeight = 18f
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(9f, 0f)
            curveTo(13.971f, 0f, 18f, 4.029f, 18f, 9f)
            curveTo(18f, 13.971f, 13.971f, 18f, 9f, 18f)
            curveTo(4.029f, 18f, 0f, 13.971f, 0f, 9f)
            curveTo(0f, 4.029f, 4.029f, 0f, 9f, 0f)
            close()
            moveTo(9f, 1.5f)
            curveTo(4.858f, 1.5f, 1.5f, 4.858f, 1.5f, 9f)
            curveTo(1.5f, 13.142f, 4.858f, 16.5f, 9f, 16.5f)
            curveTo(13.142f, 16.5f, 16.5f, 13.142f, 16.5f, 9f)
            curveTo(16.5f, 4.858f, 13.142f, 1.5f, 9f, 1.5f)
            close()
            // Draws the check mark as one closed outline of two arms 1.5 units thick with rounded
            // tips, joined by a rounded corner at the bottom whose inner notch is (7.81, 10.939).
            // It lies in the ring's hole, where the circles cancel, so its own winding makes it
            // filled.
            moveTo(12.53f, 6.22f)
            curveTo(12.823f, 5.927f, 13.298f, 5.927f, 13.591f, 6.22f)
            curveTo(13.884f, 6.513f, 13.884f, 6.987f, 13.591f, 7.28f)
            lineTo(8.341f, 12.53f)
            curveTo(8.048f, 12.823f, 7.573f, 12.823f, 7.28f, 12.53f)
            lineTo(4.78f, 10.03f)
            curveTo(4.487f, 9.737f, 4.487f, 9.263f, 4.78f, 8.97f)
            curveTo(5.073f, 8.677f, 5.548f, 8.677f, 5.841f, 8.97f)
            lineTo(7.81f, 10.939f)
            lineTo(12.53f, 6.22f)
            close()
        }.nodes,
        fill = SolidColor(color)
    ).build()
}

// 创建警告图标
private fun createWarningIcon(color: Color): ImageVector {
    return ImageVector.Builder(
        name = "ToastWarning",
        defaultWidth = 18.dp,
        defaultHeight = 18.dp,
        viewportWidth = 18f,
        viewportHeight = 18f
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(9f, 0f)
            curveTo(13.971f, 0f, 18f, 4.029f, 18f, 9f)
            curveTo(18f, 13.971f, 13.971f, 18f, 9f, 18f)
            curveTo(4.029f, 18f, 0f, 13.971f, 0f, 9f)
            curveTo(0f, 4.029f, 4.029f, 0f, 9f, 0f)
            close()
            moveTo(9f, 1.5f)
            curveTo(4.858f, 1.5f, 1.5f, 4.858f, 1.5f, 9f)
            curveTo(1.5f, 13.142f, 4.858f, 16.5f, 9f, 16.5f)
            curveTo(13.142f, 16.5f, 16.5f, 13.142f, 16.5f, 9f)
            curveTo(16.5f, 4.858f, 13.142f, 1.5f, 9f, 1.5f)
            close()
            // Draws an upright bar from y 4.5 to 11.25, 1.5 units wide, with round caps of radius
            // 0.75 made from curves.
            moveTo(9f, 4.5f)
            curveTo(9.414f, 4.5f, 9.75f, 4.836f, 9.75f, 5.25f)
            verticalLineTo(10.5f)
            curveTo(9.75f, 10.914f, 9.414f, 11.25f, 9f, 11.25f)
            curveTo(8.586f, 11.25f, 8.25f, 10.914f, 8.25f, 10.5f)
            verticalLineTo(5.25f)
            curveTo(8.25f, 4.836f, 8.586f, 4.5f, 9f, 4.5f)
            close()
            // Draws a dot of radius about 0.938 centred at (9, 13.313), leaving a 1.125 unit gap
            // below the bar (12.375 - 11.25).
            moveTo(9f, 12.375f)
            curveTo(9.518f, 12.375f, 9.938f, 12.795f, 9.938f, 13.313f)
            curveTo(9.938f, 13.83f, 9.518f, 14.25f, 9f, 14.25f)
            curveTo(8.482f, 14.25f, 8.063f, 13.83f, 8.063f, 13.313f)
            curveTo(8.063f, 12.795f, 8.482f, 12.375f, 9f, 12.375f)
            close()
        }.nodes,
        fill = SolidColor(color)
    ).build()
}

/**
 * 预设图标缓存 Toast 专用的 ImageVector 集合。
 */
object ToastIcons {
    /**
     * Each icon is built on first access, tinted white, then reused for the process lifetime.
     * Kotlin's default lazy is synchronized, so concurrent first reads build it once. Every read
     * returns the same cached ImageVector instance.
     */
    val success: ImageVector by lazy { createSuccessIcon(Color.White) }
    val error: ImageVector by lazy { createErrorIcon(Color.White) }
    val warning: ImageVector by lazy { createWarningIcon(Color.White) }
}
