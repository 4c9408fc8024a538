/*
 * Loads the like status of one episode of the active video and merges it into
 * episodeItemLikeStates. Local-only videos and episode numbers of zero or below are skipped. A
 * write stamp is taken before the use case call. With it, the engagement toggles can reject a
 * successful result through acceptEpisodeItemLikeLoad, and a failure only marks the status unknown
 * when no write came in between.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.engagement.EngagementUiMapper
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED

internal suspend fun EpisodeViewModel.episodeItemLikeStatusReducer(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.LoadEpisodeItemLikeStatus,
): ChangedState<EpisodeState> {
    if (state.snapshot.isLocalOnlyVideo) {
        return state.noChange()
    }
    val episodeNum = action.episodeNum
    if (episodeNum <= 0) {
        return state.noChange()
    }
    val videoId = state.snapshot.videoId
    // Read before the request, so both later checks compare against the stamp as it stood when
    // loading began.
    val writeStamp = engagementToggles.episodeItemLikeWriteStamp(videoId, episodeNum)
    return when (val result = getEpisodeItemEngagementUseCase(videoId).map { list -> list.firstOrNull { it.episodeNum == episodeNum } }) {
        is Either.Right -> {
            val engagement = result.value ?: return state.noChange()
            state.mutate {
                // Drops the result if the page has moved to another video while the call ran.
                if (SEASON_ISOLATION_ENABLED && this.videoId != videoId) {
                    this
                } else if (
                    !engagementToggles.acceptEpisodeItemLikeLoad(
                        videoId = videoId,
                        episodeNumber = episodeNum,
                        expectedStamp = writeStamp,
                        isLiked = engagement.isLiked,
                        isKnown = engagement.isLikedKnown,
                    )
                ) {
                    this
                } else {
                    // 服务端未给出点赞状态时沿用当前页面已有的状态
                    val likedState = if (engagement.isLikedKnown) {
                        engagement.isLiked
                    } else {
                        // For example, with the status unknown and no entry yet for that episode,
                        // this gives false.
                        episodeItemLikeStates[engagement.episodeNum]?.isLiked == true
                    }
                    withEpisodeItemLikeLoaded(
                        states = EngagementUiMapper.mapEpisodeItem(
                            videoId = videoId,
                            episodeNum = engagement.episodeNum,
                            isLiked = likedState,
                            likeCount = engagement.likeCount,
                        ).episodeItemLikeStates,
                    )
                }
            }
        }
        is Either.Left -> {
            val error = result.value
            logger.w { "getEpisodeItemEngagement failed: episodeNum=$episodeNum error=$error" }
            // 查询失败且期间没有新的写入时，把该集点赞状态标记为未知
            if (engagementToggles.episodeItemLikeWriteStamp(videoId, episodeNum) == writeStamp) {
                engagementToggles.markEpisodeItemLikeUnknown(videoId, episodeNum)
            }
            // A failure never changes page state; only the toggles' record may change.
            state.noChange()
        }
    }
}
