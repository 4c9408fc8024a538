/*
 * Marks a submission as in progress when the user is logged in, a video id is present, canSubmit
 * holds and the review is not locked. A signed-out user is asked to log in, and the state stays
 * unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SubmitTransition(private val spec: ReviewStateMachineSpec) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, submit: ReviewAction.Submit,
    ): ChangedState<ReviewState> = when {
        !state.snapshot.isLoggedIn -> {
            spec.requestLogin()
            state.noChange()
        }
        state.snapshot.videoId.isNotBlank() && state.snapshot.canSubmit -> {
            if (state.snapshot.isReviewLocked) {
                state.noChange()
            } else {
                state.mutate {
                    copy(
                        isSubmitting = true,
                    )
                }
            }
        }
        else -> state.noChange()
    }
}
