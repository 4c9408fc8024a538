package com.yy.myuko.shared.presentation.screen.episode

/**
 * The playback window a stall prompt belongs to ([StallPromptTracker] keys): the line and episode
 * playing and the playback generation, so a new episode, line or playback starts a new window.
 */
internal fun EpisodeViewModel.stallPromptKey(playing: PlaybackState.Playing): String {
    val selection = playing.selection
    return "${selection.playerCode}|${EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum)}|${playing.playbackGeneration}"
}
