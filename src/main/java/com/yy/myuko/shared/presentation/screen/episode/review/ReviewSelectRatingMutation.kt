/*
 * Handles SelectRating by writing the chosen value into the draft without checking its range or
 * touching the draft content.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 记录选择的评分；提交期间保持原状态。 */
internal suspend fun reviewSelectRatingMutation(
    state: ChangeableState<ReviewState>,
    rating: ReviewAction.SelectRating,
): ChangedState<ReviewState> = if (state.snapshot.isSubmitting) state.noChange() else state.mutate {
    // Overwrites any earlier or preselected draft rating, and does so whether or not the editor is
    // visible.
    it.copy(draftRating = rating.rating)
}
