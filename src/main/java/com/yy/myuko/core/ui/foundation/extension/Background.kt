/*
 * Modifier helper that paints a Painter over an element's bounds, along with a near-white gradient
 * brush.
 */
package com.yy.myuko.core.ui.foundation.extension

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

/**
 * Alpha 0xB2 (about 70% opaque) at the top, fading to fully opaque at the bottom in the same
 * color.
 */
private val DEFAULT_BACKGROUND_BRUSH = Brush.verticalGradient(
    0f to Color(0xB2FAFAFA),
    1f to Color(0xFFFAFAFA),
)

fun Modifier.paintBackground(
    painter: Painter,
    contentScale: ContentScale = ContentScale.FillBounds,
):Modifier = composed {
        paint(painter, contentScale = contentScale)
    }
