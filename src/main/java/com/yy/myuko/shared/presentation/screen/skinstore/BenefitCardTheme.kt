/*
 * Holds a card's gradient colour stops, shadow, foreground ink colour and icon.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class BenefitCardTheme(
    val stops: List<Color>,
    val shadow: Color,
    val ink: Color,
    val icon: ImageVector,
)
