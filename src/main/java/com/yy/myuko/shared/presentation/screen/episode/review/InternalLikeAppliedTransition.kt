/*
 * Applies a finished like result to the reviews. The result is dropped when its session generation
 * differs from the current one, so a result from another account session cannot change this state.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class InternalLikeAppliedTransition {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, applied: ReviewAction.InternalLikeApplied,
    ): ChangedState<ReviewState> =
        if (state.snapshot.accountSessionGeneration != applied.sessionGeneration) {
            state.noChange()
        } else {
            state.mutate {
                withLikeApplied(applied.reviewId, applied.isLiked, applied.likeCount)
            }
        }
}
