/*
 * Immutable snapshot of generation, optional episode, first-frame flag and engine switch count.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

internal data class ActiveEpisodePicture(
    val generation: Long,
    val episodeNum: Int?,
    val firstFrameShown: Boolean,
    val engineSwitches: Int,
)
