/*
 * Turns a pending delete confirmation into a running delete. Once a confirmation is pending it is
 * cleared either way, and deletingReviewId is set only when the own review still has that id, the
 * user is logged in and no delete is running.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class ConfirmDeleteTransition {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, delete: ReviewAction.ConfirmDelete,
    ): ChangedState<ReviewState> {
        // With nothing pending, the action is ignored.
        val requestedReviewId = state.snapshot.pendingDeleteReviewId
            ?: return state.noChange()
        val own = state.snapshot.ownReview?.takeIf { it.id == requestedReviewId }
        return if (
            own == null ||
            !state.snapshot.isLoggedIn ||
            state.snapshot.deletingReviewId != null
        ) {
            state.mutate { copy(pendingDeleteReviewId = null) }
        } else {
            state.mutate {
                copy(
                    pendingDeleteReviewId = null,
                    deletingReviewId = own.id,
                )
            }
        }
    }
}
