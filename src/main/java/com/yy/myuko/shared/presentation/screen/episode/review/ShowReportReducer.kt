/*
 * Opens the report form for another user's review, and asks for login instead when the user is
 * signed out.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class ShowReportReducer(
    private val spec: ReviewStateMachineSpec,
) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        report: ReviewAction.ShowReport,
    ): ChangedState<ReviewState> {
        // Both the user's own reviews and unknown ids give null here, so neither can be reported.
        val review = state.snapshot.reviews.firstOrNull { it.id == report.reviewId && !it.isOwn }
        return when {
            review == null -> state.noChange()
            // A signed-out user gets a login request and the state is left as it was, so the
            // action has to be sent again after login.
            !state.snapshot.isLoggedIn -> {
                spec.requestLogin()
                state.noChange()
            }
            else -> state.mutate {
                // Closing the menu and resetting reason, description and block flag starts every
                // report from a blank form.
                copy(
                    menuReviewId = null,
                    reportReviewId = review.id,
                    reportReason = null,
                    reportDescription = "",
                    reportBlockUser = false,
                )
            }
        }
    }
}
