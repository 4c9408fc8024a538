/*
 * Handles the dismiss-menu action by clearing menuReviewId without any check, so it also mutates
 * state when no menu is open.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

class DismissMenuReducer {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>,
        menu: ReviewAction.DismissMenu,
    ): ChangedState<ReviewState> {
        return state.mutate {
            copy(menuReviewId = null)
        }
    }
}
