/*
 * Defines the outputs the downloaded-episode detail screen can emit: opening the player with an
 * optional resume position, going to download selection, showing a message, or asking for delete
 * confirmation.
 */
package com.yy.myuko.shared.presentation.screen.download

internal sealed interface DownloadedEpisodeDetailEffect {
    data class NavigateToPlayer(
        val partId: Long,
        val videoId: Long,
        val episodeNum: Int,
        val playerCode: String,
        val quality: String,
        val resumePositionMs: Long?,
    ) : DownloadedEpisodeDetailEffect

    data object NavigateToDownloadSelect : DownloadedEpisodeDetailEffect

    data class ShowMessage(
        val message: String,
    ) : DownloadedEpisodeDetailEffect

    data object ShowDeleteConfirmDialog : DownloadedEpisodeDetailEffect
}
