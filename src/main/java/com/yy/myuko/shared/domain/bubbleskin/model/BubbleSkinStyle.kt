/*
 * One catalog entry: a skin, its static image URL and an optional animated image URL.
 */
package com.yy.myuko.shared.domain.bubbleskin.model

import com.yy.myuko.feature.textbubble.model.TextBubbleSkin

data class BubbleSkinStyle(
    val styleId: String,
    val skin: TextBubbleSkin,
    val staticImageUrl: String,
    val animatedImageUrl: String?,
    val isFixedImage: Boolean,
)
