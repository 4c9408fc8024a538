/*
 * Asks for confirmation before deleting the user's own review by recording its id as pending. Ids
 * that are not the own review, or that arrive while a delete is running, are ignored.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class DeleteTransition(private val spec: ReviewStateMachineSpec) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, delete: ReviewAction.Delete,
    ): ChangedState<ReviewState> {
        val own = state.snapshot.ownReview?.takeIf { it.id == delete.reviewId }
            ?: return state.noChange()
        return when {
            !state.snapshot.isLoggedIn -> {
                // A signed-out user gets a login request, and nothing is marked as pending.
                spec.requestLogin()
                state.noChange()
            }
            state.snapshot.deletingReviewId != null -> state.noChange()
            else -> state.mutate {
                copy(
                    pendingDeleteReviewId = own.id,
                )
            }
        }
    }
}
