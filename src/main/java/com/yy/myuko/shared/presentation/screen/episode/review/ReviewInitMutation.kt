/*
 * Handles the Init action by comparing the requested video with the one already held, so a
 * repeated Init for the same video changes nothing.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 切换到新视频时从初始状态重新开始加载，并用概览快照预填充；同一视频则保持不变。 */
internal suspend fun reviewInitMutation(
    spec: ReviewStateMachineSpec,
    state: ChangeableState<ReviewState>,
    init: ReviewAction.Init,
): ChangedState<ReviewState> = if (state.snapshot.videoId == init.videoId) {
    state.noChange()
} else state.mutate {
    spec.initialState.copy(
        videoId = init.videoId,
        loadToken = it.loadToken,
        isLoggedIn = it.isLoggedIn,
        accountSessionGeneration = spec.accountSessionTracker.snapshot().generation,
    ).restartLoad().seededFrom(spec.overviewSnapshots?.peek(init.videoId))
}
