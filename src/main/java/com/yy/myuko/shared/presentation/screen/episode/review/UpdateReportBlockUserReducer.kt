/*
 * Stores the block-user choice from the report form in state, without checking that a report is
 * open.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class UpdateReportBlockUserReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        user: ReviewAction.UpdateReportBlockUser,
    ): ChangedState<ReviewState> {
        return state.mutate {
            copy(reportBlockUser = user.blockUser)
        }
    }
}
