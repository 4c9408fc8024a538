/*
 * Carries whether an episode should auto-start, along with its playback, video id and auto-play
 * flags.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class EpisodeAutoStartSignal(
    val shouldStart: Boolean,
    private val playback: PlaybackState,
    val videoId: String?,
    val isAutoPlayEnabled: Boolean,
    val autoPlaySettled: Boolean,
)
