/*
 * Starts a like toggle for the active video through the engagement toggles, passing the current
 * liked flag and count. The optimistic value comes back into the store as an
 * InternalVideoLikeApplied action. A failure is logged and shown as a mapped toast.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.toast.ToastMessage

internal suspend fun EpisodeViewModel.toggleVideoLikeEffect(active: EpisodeState.Active) {
    val videoId = active.videoId
    engagementToggles.toggleVideoLike(
        videoId = videoId,
        currentIsOn = active.likeState.isLiked,
        likeCount = active.likeState.likeCount,
        onOptimisticState = { isLiked, base ->
            dispatchAction(
                EpisodeAction.InternalVideoLikeApplied(
                    videoId = videoId,
                    isLiked = isLiked,
                    base = base,
                ),
            )
        },
        onRolledBack = { error ->
            logger.w { "toggleLike failed: error=$error" }
            pageToaster.show(ToastMessage.map(error.message))
        },
    )
}
