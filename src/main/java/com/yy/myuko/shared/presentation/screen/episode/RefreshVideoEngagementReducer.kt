/*
 * Reads the 点赞 and 收藏 counts of the active video again, with the user's own like and favorite
 * (a pull to refresh, 重试, the offline page's upgrade). A status the server leaves unknown, or one
 * whose toggle is being sent, keeps what the page shows; counts that are not public keep theirs; a
 * result for a video no longer shown is dropped, and a failure changes nothing.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.getOrElse
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun EpisodeViewModel.refreshVideoEngagement(
    state: ChangeableState<EpisodeState.Active>,
): ChangedState<EpisodeState> {
    val videoId = state.snapshot.videoId
    val engagement = getVideoDetailEngagementUseCase(videoId).getOrElse { error ->
        logger.w { "event=video_engagement_refresh_failed videoId=$videoId error=$error" }
        return state.noChange()
    }
    return state.mutate {
        if (this.videoId != videoId) return@mutate this
        val liked = engagement.likeStatusKnown && engagementToggles.onVideoLikeServerState(videoId, engagement.isLiked)
        val favorited = engagement.favoriteStatusKnown && !engagementToggles.isFavoritePending(videoId)
        if (favorited) engagementToggles.onFavoriteServerState(videoId, engagement.isFavorited)
        copy(
            likeState = likeState.copy(
                isLiked = if (liked) engagement.isLiked else likeState.isLiked,
                likeCount = if (engagement.hasPublicCounts) engagement.likeCount.toInt() else likeState.likeCount,
            ),
            favoriteState = favoriteState.copy(
                isFavorited = if (favorited) engagement.isFavorited else favoriteState.isFavorited,
                favoriteCount = if (engagement.hasPublicCounts) engagement.favoriteCount.toInt() else favoriteState.favoriteCount,
            ),
        )
    }
}
