/*
 * Handles the dismiss-report action by replacing the review state with the result of ReviewState's
 * own clearReport function.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class DismissReportReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        report: ReviewAction.DismissReport,
    ): ChangedState<ReviewState> {
        return state.mutate { clearReport() }
    }
}
