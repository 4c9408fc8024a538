/*
 * Handles Retry by restarting the load only after a failed load has settled, reusing restartLoad
 * as Init does.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 仅在未加载且存在加载错误时重新开始加载。 */
internal suspend fun reviewRetryMutation(
    state: ChangeableState<ReviewState>,
    retry: ReviewAction.Retry,
): ChangedState<ReviewState> = if (state.snapshot.isLoading || state.snapshot.loadErrorMessage == null) {
    // A running load or a missing error both make Retry a no-op, so tapping it while loading or
    // after success changes nothing.
    state.noChange()
} else {
    state.mutate { it.restartLoad() }
}
