/*
 * Immutable skip state whose defaults mean nothing is loaded: no episode, counters at zero, and
 * neither intro nor outro skipped.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

data class SkipPlaybackState(
    val configuration: SkipConfiguration = SkipConfiguration.default,
    val configurationRevision: Long = 0,
    val effectiveConfiguration: SkipConfiguration = SkipConfiguration.default,
    val isLoaded: Boolean = false,
    val currentEpisodeTag: String? = null,
    val currentPlaybackGeneration: Long = 0,
    val currentWatchSession: Long = 0,
    val hasSkippedIntro: Boolean = false,
    val hasSkippedOutro: Boolean = false,
)
