package com.yy.myuko.shared.presentation.screen.episode.engagement

import com.yy.myuko.shared.presentation.screen.episode.EpisodeItemLikeUiState

/** Maps loaded engagement figures to the page's UI states. */
object EngagementUiMapper {

    /** Like states by episode number, as [com.yy.myuko.shared.presentation.screen.episode.EpisodeState.Active] keeps them. */
    data class EpisodeItemEngagementUi(
        val videoId: String,
        val episodeItemLikeStates: Map<Int, EpisodeItemLikeUiState>,
    )

    fun mapEpisodeItem(videoId: String, episodeNum: Int, isLiked: Boolean, likeCount: Int): EpisodeItemEngagementUi =
        EpisodeItemEngagementUi(
            videoId = videoId,
            episodeItemLikeStates = mapOf(episodeNum to EpisodeItemLikeUiState(isLiked = isLiked, likeCount = likeCount)),
        )
}
