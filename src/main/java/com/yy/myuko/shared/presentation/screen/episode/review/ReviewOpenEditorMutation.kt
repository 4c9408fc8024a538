/*
 * Handles OpenEditor through three ordered gates: login, then the watch-gate lock, then the editor
 * state change. The first two fire a callback on spec and return noChange, so their side effects
 * run outside mutate.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 未登录时请求登录；评论被观看门槛锁定时提示消息；否则打开编辑器并填入草稿。 */
internal suspend fun reviewOpenEditorMutation(
    spec: ReviewStateMachineSpec,
    state: ChangeableState<ReviewState>,
    editor: ReviewAction.OpenEditor,
): ChangedState<ReviewState> {
    // Captured once from the snapshot before mutate, so both branches check against and prefill
    // from the same own review.
    val ownReview = state.snapshot.ownReview
    if (!state.snapshot.isLoggedIn) {
        spec.requestLogin()
        return state.noChange()
    }
    // watchGate is only used while isReviewLocked is true; a locked state with a null watchGate
    // falls through and opens the editor.
    val lockedGate = state.snapshot.watchGate.takeIf { state.snapshot.isReviewLocked }
    if (lockedGate != null) {
        spec.onEffect(ReviewSideEffect.ShowToast(reviewWatchGateLockedMessage(lockedGate)))
        return state.noChange()
    }
    return state.mutate {
        // A pending draft keeps its content and editing id. A preselected rating overrides the
        // draft: preselected 4 replaces draft 3, while null keeps 3.
        if (it.hasPendingDraftFor(ownReview)) {
            it.copy(
                isEditorVisible = true,
                isEditorExpanded = false,
                draftRating = editor.preselectedRating ?: it.draftRating,
            )
        } else {
            // Otherwise the editor is filled from ownReview. With no own review, content is empty,
            // editingReviewId is null, and the rating is only the preselected one.
            it.copy(
                draftRating = editor.preselectedRating ?: ownReview?.rating,
                draftContent = ownReview?.content.orEmpty(),
                editingReviewId = ownReview?.id,
                isEditorVisible = true,
                isEditorExpanded = false,
            )
        }
    }
}
