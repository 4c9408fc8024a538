/*
 * Handles PageVisible by starting the deferred list load. isListRequested latches to true once
 * that load starts, so later visibility events are ignored.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 列表尚未请求时：若列表待加载则发起加载。 */
internal suspend fun reviewPageVisibleMutation(
    state: ChangeableState<ReviewState>,
    visible: ReviewAction.PageVisible,
): ChangedState<ReviewState> = if (state.snapshot.isListRequested) {
    state.noChange()
} else if (state.snapshot.isListPending) {
    state.mutate {
        // The load token is bumped (3 becomes 4). Setting requested and clearing pending in one
        // copy keeps this branch from running twice.
        it.copy(
            isLoading = true,
            loadErrorMessage = null,
            loadToken = it.loadToken + 1L,
            isListRequested = true,
            isListPending = false,
        )
    }
} else state.noChange()
