/*
 * Builds a 21 by 21 play-button icon: a stroked ring, a stroked rounded triangle inside it, and a
 * half-transparent disc in primaryColor set toward the lower right. The disc is added first, so
 * the ring and the triangle draw over it.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import com.yy.myuko.shared.presentation.res.icon.AppIcons

fun AppIcons.Home(
    primaryColor: Color,
    secondaryColor: Color,
): ImageVector = ImageVector.Builder(
    name = "Home",
    defaultWidth = 21.0.dp,
    defaultHeight = 21.0.dp,
    viewportWidth = 21.0f,
    viewportHeight = 21.0f
).apply {
    // Disc of radius 5 centered at (13.5, 14.5). The pen moves to its left edge at x 8.5, and two
    // half-circle arcs 10 units across close the shape, because a single arc that starts and ends
    // at the same point draws nothing.
    path(
        fill = SolidColor(primaryColor),
        strokeAlpha = 0.5f,
        fillAlpha = 0.5f
    ) {
        moveTo(13.5f, 14.5f)
        moveToRelative(-5.0f, 0.0f)
        arcToRelative(5.0f, 5.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, 10.0f, 0.0f)
        arcToRelative(5.0f, 5.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, -10.0f, 0.0f)
    }

    // Ring of radius 9.7, centered in the viewport. With the 1.6 stroke its outer edge reaches 9.7
    // + 0.8 = 10.5, exactly half the width, so a thicker stroke would run past the 21-unit
    // viewport.
    path(
        stroke = SolidColor(secondaryColor),
        strokeLineWidth = 1.6f
    ) {
        moveTo(10.5f, 10.5f)
        moveToRelative(-9.7f, 0.0f)
        arcToRelative(9.7f, 9.7f, 0f, isMoreThanHalf = true, isPositiveArc = true, 19.4f, 0.0f)
        arcToRelative(9.7f, 9.7f, 0f, isMoreThanHalf = true, isPositiveArc = true, -19.4f, 0.0f)
    }

    // Right-pointing triangle with each corner rounded by a curve and its tip near x 14.3. It has
    // no fill, so only its 1.6 outline shows.
    path(
        stroke = SolidColor(secondaryColor),
        strokeLineWidth = 1.6f
    ) {
        moveTo(13.925f, 9.461f)
        curveTo(14.725f, 9.923f, 14.725f, 11.077f, 13.925f, 11.539f)
        lineTo(9.688f, 13.986f)
        curveTo(8.888f, 14.447f, 7.888f, 13.870f, 7.888f, 12.946f)
        verticalLineTo(8.054f)
        curveTo(7.888f, 7.130f, 8.888f, 6.552f, 9.688f, 7.014f)
        lineTo(13.925f, 9.461f)
        close()
    }
}.build()
