/*
 * Lists the inputs the downloaded-episode detail screen can send: loading a video's data, playing
 * an episode, toggling selection and edit mode, a delete request followed by a separate
 * confirmation, and navigating to download selection.
 */
package com.yy.myuko.shared.presentation.screen.download

internal sealed class DownloadedEpisodeDetailAction {
    data class LoadData(
        val videoId: Long,
    ) : DownloadedEpisodeDetailAction()

    data class PlayEpisode(
        val partId: Long,
        val videoId: Long,
        val episodeNum: Int,
        val playerCode: String,
        val quality: String,
    ) : DownloadedEpisodeDetailAction()

    data class ToggleEpisodeSelection(
        val partId: Long,
    ) : DownloadedEpisodeDetailAction()

    /**
     * Actions with no payload are data objects, so `when` branches match them without fields.
     */
    data object EnterEditMode : DownloadedEpisodeDetailAction()

    data object ExitEditMode : DownloadedEpisodeDetailAction()

    data object ToggleSelectAll : DownloadedEpisodeDetailAction()

    data object RequestDelete : DownloadedEpisodeDetailAction()

    data object ConfirmDelete : DownloadedEpisodeDetailAction()

    data object NavigateToDownloadSelect : DownloadedEpisodeDetailAction()
}
