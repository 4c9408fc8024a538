package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class EditTransition(private val spec: ReviewStateMachineSpec) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, edit: ReviewAction.Edit,
    ): ChangedState<ReviewState> {
        // Only the user's own review with the matching id can be edited; any other id is ignored.
        val own = state.snapshot.ownReview?.takeIf { it.id == edit.reviewId }
            ?: return state.noChange()
        // Unlike submit and delete, a logged-out edit still opens the draft after requesting
        // login.
        if (!state.snapshot.isLoggedIn) {
            spec.requestLogin()
        }
        return state.mutate {
            // An unsent draft for this review is kept instead of reloading the saved review.
            if (hasPendingDraftFor(own)) {
                copy(
                    isEditorVisible = true,
                )
            } else {
                // Loads the saved review into the draft.
                copy(
                    draftRating = own.rating,
                    draftContent = own.content,
                    editingReviewId = own.id,
                    isEditorVisible = true,
                )
            }
        }
    }
}
