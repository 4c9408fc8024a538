/*
 * Pairs a player aspect-ratio mode with its display label and VIP-only flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import org.openani.mediamp.features.AspectRatioMode

data class AspectRatioUiModel(
    val mode: AspectRatioMode,
    val label: String,
    val isVipOnly: Boolean,
)
