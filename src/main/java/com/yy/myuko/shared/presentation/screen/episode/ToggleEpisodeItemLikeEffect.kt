/*
 * Runs the episode-item like toggle for an episode number fixed at construction, and feeds its
 * optimistic result back through the view model as an internal action that the like reducer
 * applies.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.toast.ToastMessage

/**
 * 选集条目赞切换：
 * 以当前集的选集条目赞状态调 [EpisodeViewModel.engagementToggles]，乐观结果经
 * [EpisodeAction.InternalEpisodeItemLikeApplied] 回派；失败时记 warn 日志，并 toast 映射后的 message。
 */
internal class ToggleEpisodeItemLikeEffect(
    private val model: EpisodeViewModel,
    private val episodeNum: Int,
    private val action: EpisodeAction.ToggleEpisodeItemLike,
) {
    suspend operator fun invoke(active: EpisodeState.Active) {
        // Captured once, so the dispatched action names the video that started the toggle, and the
        // reducer can drop it if another video is active.
        val videoId = active.videoId
        model.engagementToggles.toggleEpisodeItemLike(
            videoId = videoId,
            episodeNumber = episodeNum,
            playerCode = action.playerCode,
            liveStatus = active.episodeItemLikeStates[episodeNum],
            onOptimisticState = { optimistLiked, base ->
                model.dispatchAction(
                    EpisodeAction.InternalEpisodeItemLikeApplied(
                        videoId = videoId,
                        episodeNum = episodeNum,
                        isLiked = optimistLiked,
                        base = base,
                    ),
                )
            },
            onRolledBack = { error ->
                model.logger.w {
                    "toggleEpisodeItemLike failed: episodeNum=$episodeNum " +
                        "error=$error"
                }
                model.pageToaster.show(ToastMessage.map(error.message))
            },
        )
    }
}
