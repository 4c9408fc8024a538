/*
 * Collects the player's playback state and, on each emission, hands the player and collector to
 * collectPlaybackProgress so that it can emit progress-report actions.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.FlowCollector

import org.openani.mediamp.MediampPlayer

internal suspend fun EpisodeViewModel.reportPlaybackProgress(
    player: MediampPlayer,
    collector: FlowCollector<EpisodeAction.ReportPlaybackProgress>,
) {
    var lastSeekUpdateTime: Any? = null
    player.playbackState
        .collect {
            collectPlaybackProgress(lastSeekUpdateTime, player, collector)
        }
}
