/*
 * Copies the report form's description text into state as typed, with no trimming, length check or
 * check that a report is open.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class UpdateReportDescriptionReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        description: ReviewAction.UpdateReportDescription,
    ): ChangedState<ReviewState> {
        return state.mutate {
            copy(reportDescription = description.description)
        }
    }
}
