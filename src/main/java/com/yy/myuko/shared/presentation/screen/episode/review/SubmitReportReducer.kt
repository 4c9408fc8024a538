/*
 * Marks a report as submitting once the user is signed in and both a review and a reason are set;
 * this reducer only flips isSubmittingReport.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class SubmitReportReducer(
    private val spec: ReviewStateMachineSpec,
) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        report: ReviewAction.SubmitReport,
    ): ChangedState<ReviewState> {
        return when {
            !state.snapshot.isLoggedIn -> {
                spec.requestLogin()
                state.noChange()
            }
            // The isSubmittingReport check stops a second submit while one is in progress, and a
            // missing review or reason makes the action do nothing.
            state.snapshot.reportReview == null ||
                state.snapshot.reportReason == null ||
                state.snapshot.isSubmittingReport -> state.noChange()
            else -> state.mutate {
                copy(isSubmittingReport = true)
            }
        }
    }
}
