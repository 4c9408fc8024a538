/*
 * Converts the episode detail state to a serializable snapshot and back, keeping the video fields
 * and at most 40 episodes; editing, selection and deleting flags are not carried over, so they
 * reset to their defaults on restore.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.serialization.Serializable

@Serializable
data class DownloadedEpisodeDetailSnapshot(
    val videoId: Long,
    val videoTitle: String = "",
    val coverUrl: String = "",
    val episodes: List<DownloadedEpisodeSnap> = emptyList(),
) {
    /**
     * Sets isLoading to false so the restored screen shows the saved episodes right away instead
     * of a loading state.
     */
    fun toInitialState(): DownloadedEpisodeDetailState =
        DownloadedEpisodeDetailState(
            videoId = videoId,
            videoTitle = videoTitle,
            coverUrl = coverUrl,
            episodes = episodes.map { it.toUi() },
            isLoading = false,
        )

    companion object {
        // Saves only the first 40 episodes, so a video with 100 episodes restores with 40.
        fun of(state: DownloadedEpisodeDetailState): DownloadedEpisodeDetailSnapshot =
            DownloadedEpisodeDetailSnapshot(
                videoId = state.videoId,
                videoTitle = state.videoTitle,
                coverUrl = state.coverUrl,
                episodes = state.episodes.take(40).map { DownloadedEpisodeSnap.of(it) },
            )
    }
}
