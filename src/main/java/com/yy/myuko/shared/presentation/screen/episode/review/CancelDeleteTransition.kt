/*
 * Handles a cancel-delete action by clearing the pending delete confirmation, and leaves the state
 * unchanged when no confirmation is pending.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class CancelDeleteTransition {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, delete: ReviewAction.CancelDelete,
    ): ChangedState<ReviewState> {
        return if (state.snapshot.pendingDeleteReviewId == null) {
            state.noChange()
        } else {
            state.mutate { copy(pendingDeleteReviewId = null) }
        }
    }
}
