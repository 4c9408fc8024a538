/*
 * Keeps the previous playable and its label during a soft quality switch, with flags tracking
 * revert and timeout-hint state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable

data class PlaybackQualitySoftSwitch(
    val previousPlayable: Playable,
    val previousQualityLabel: String,
    val reverting: Boolean = false,
    val uhdTimeoutHinted: Boolean = false,
    val revertedForError: Boolean = false,
)
