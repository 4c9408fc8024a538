/*
 * Gradient start and end, accent and ink colors for a store card.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color

data class StoreFigCardColors(
    val start: Color,
    val end: Color,
    val accent: Color,
    val ink: Color,
)
