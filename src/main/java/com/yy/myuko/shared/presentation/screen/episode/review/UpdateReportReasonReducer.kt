/*
 * Stores the chosen report reason; SubmitReportReducer ignores submissions until a non-null reason
 * has been set here.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class UpdateReportReasonReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        reason: ReviewAction.UpdateReportReason,
    ): ChangedState<ReviewState> {
        return state.mutate {
            copy(reportReason = reason.reason)
        }
    }
}
