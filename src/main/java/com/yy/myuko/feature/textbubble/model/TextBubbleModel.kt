package com.yy.myuko.feature.textbubble.model

/** Where the text sits along the bubble's width; Start and End follow the layout direction. */
enum class TextBubbleAlignment { Start, Center, End }

/** The fixed borders of the nine-slice image, in source pixels. */
data class TextBubbleNineSlice(
    val leftPx: Float,
    val topPx: Float,
    val rightPx: Float,
    val bottomPx: Float,
)

/** One rule of the skin protocol that a skin breaks: the field, and why. */
data class TextBubbleSkinValidationError(
    val field: String,
    val reason: String,
)
