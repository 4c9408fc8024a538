/*
 * Groups five colours that are passed around as one palette value.
 */
package com.yy.myuko.shared.presentation.screen.skinstore.detail

import androidx.compose.ui.graphics.Color

internal data class MockPalette(
    val bg: Color,
    val bar: Color,
    val block: Color,
    val accent: Color,
    val faint: Color,
)
