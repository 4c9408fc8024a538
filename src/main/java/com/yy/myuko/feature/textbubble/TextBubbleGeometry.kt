package com.yy.myuko.feature.textbubble

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** Insets in whole pixels on each side. */
data class TextBubblePixelInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val horizontal: Int get() = left + right
    val vertical: Int get() = top + bottom
}

/** The bubble's size and where the text goes inside it. */
data class TextBubbleLayoutGeometry(
    val bubbleSize: IntSize,
    val textOffset: IntOffset,
)

/** One of the nine pieces: the part of the source image and where it is drawn. */
data class NineSlicePatch(
    val source: Rect,
    val target: Rect,
)
