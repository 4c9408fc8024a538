/*
 * Opens the menu for a review by storing its id, but only when that id matches a loaded review.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class ShowMenuReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        menu: ReviewAction.ShowMenu,
    ): ChangedState<ReviewState> {
        // An unknown id leaves state unchanged, so menuReviewId only holds ids present in reviews
        // when it is set.
        val review = state.snapshot.reviews.any { it.id == menu.reviewId }
        return if (!review) {
            state.noChange()
        } else {
            state.mutate {
                copy(menuReviewId = menu.reviewId)
            }
        }
    }
}
