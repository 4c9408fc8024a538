package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/** The sheet color as an opaque navigation bar color (a translucent color is laid over black). */
fun sheetNavigationBarColorArgb(color: Color): Int = color.compositeOver(Color.Black).toArgb()

/** Dark navigation bar icons on a light sheet color. */
fun sheetNavigationBarIconsDark(color: Color): Boolean = color.compositeOver(Color.Black).luminance() > 0.5f
