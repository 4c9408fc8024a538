/*
 * Handles ToggleEditorExpanded by flipping the current flag, since the action carries no target
 * value.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 切换编辑器展开状态；提交期间保持原状态。 */
internal suspend fun reviewToggleEditorExpandedMutation(
    state: ChangeableState<ReviewState>,
    expanded: ReviewAction.ToggleEditorExpanded,
): ChangedState<ReviewState> = if (state.snapshot.isSubmitting) state.noChange() else state.mutate {
    // The flag is read inside mutate, so two toggles in a row return it to its starting value;
    // editor visibility is not checked.
    it.copy(isEditorExpanded = !it.isEditorExpanded)
}
