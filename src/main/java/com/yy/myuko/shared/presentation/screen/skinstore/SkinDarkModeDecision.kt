/*
 * Pairs the chosen dark mode with a flag saying whether the skin pinned it.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.core.ui.foundation.theme.DarkMode

data class SkinDarkModeDecision(
    val mode: DarkMode,
    val pinnedBySkin: Boolean,
)
