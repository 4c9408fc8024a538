/*
 * Builds a 21 by 20.8 icon: a rounded rectangle with a round hole in secondaryColor, plus a
 * narrower piece in primaryColor at its right side. The viewport matches the dp size, so one unit
 * draws as one dp.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.res.icon.AppIcons

fun AppIcons.NewFilm(
    primaryColor: Color,
    secondaryColor: Color,
): ImageVector = ImageVector.Builder(
    name = "NewFilm",
    defaultWidth = 21.0.dp,
    defaultHeight = 20.8.dp,
    viewportWidth = 21.0f,
    viewportHeight = 20.8f
).apply {
    // With EvenOdd, the second subpath, a circle of radius 2.3 at (9.2, 10.6), cuts a hole in the
    // body whichever direction either subpath is drawn in.
    path(
        fill = SolidColor(secondaryColor),
        pathFillType = PathFillType.EvenOdd
    ) {
        moveTo(4.1f, 2.1f)
        horizontalLineTo(14.3f)
        curveTo(15.9f, 2.1f, 17.2f, 3.4f, 17.2f, 5.0f)
        verticalLineTo(16.7f)
        curveTo(17.2f, 18.3f, 15.9f, 19.6f, 14.3f, 19.6f)
        horizontalLineTo(4.1f)
        curveTo(2.4f, 19.6f, 1.1f, 18.3f, 1.1f, 16.7f)
        verticalLineTo(5.0f)
        curveTo(1.1f, 3.4f, 2.4f, 2.1f, 4.1f, 2.1f)
        close()
        moveTo(9.2f, 8.3f)
        curveTo(7.9f, 8.3f, 6.9f, 9.3f, 6.9f, 10.6f)
        curveTo(6.9f, 11.9f, 7.9f, 12.9f, 9.2f, 12.9f)
        curveTo(10.5f, 12.9f, 11.5f, 11.9f, 11.5f, 10.6f)
        curveTo(11.5f, 9.3f, 10.5f, 8.3f, 9.2f, 8.3f)
        close()
    }

    // The side piece starts at x 16.4, inside the body's right edge at 17.2, so the two meet with
    // no gap. Because it is drawn second, it paints that 0.8-unit strip in primaryColor.
    path(
        fill = SolidColor(primaryColor)
    ) {
        moveTo(16.4f, 6.5f)
        lineTo(19.2f, 5.2f)
        curveTo(20.1f, 4.8f, 20.0f, 5.4f, 20.0f, 6.4f)
        verticalLineTo(14.8f)
        curveTo(20.0f, 15.8f, 20.1f, 16.4f, 19.2f, 16.0f)
        lineTo(16.4f, 14.7f)
        verticalLineTo(6.5f)
        close()
    }
}.build()
