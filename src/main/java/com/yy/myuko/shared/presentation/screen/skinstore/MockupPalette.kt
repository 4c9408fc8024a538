package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so other files in the package cannot use it.
 */
private data class MockupPalette(
    val bg: Color,
    val surface: Color,
    val capsule: Color,
    val outline: Color,
    val poster: Color,
    val accent: Color,
)
