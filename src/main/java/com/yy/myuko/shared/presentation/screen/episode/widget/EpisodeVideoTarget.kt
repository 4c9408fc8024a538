/*
 * Pairs a presentation with the bounds, visible bounds and wide-viewport flag that a move goes to.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.ui.geometry.Rect

internal data class EpisodeVideoTarget(
    val presentation: EpisodeVideoPresentation,
    val bounds: Rect,
    val visibleBounds: Rect,
    val isWideViewport: Boolean,
)
