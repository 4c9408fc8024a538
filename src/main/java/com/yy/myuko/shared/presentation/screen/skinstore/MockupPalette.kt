package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color

/**
 * Colors of the miniature app preview on skin cards.
 */
internal data class MockupPalette(
    val bg: Color,
    val surface: Color,
    val capsule: Color,
    val outline: Color,
    val poster: Color,
    val accent: Color,
)
