/*
 * Handles the DismissEditor action as a pure check on the current snapshot followed by one state
 * change, with no side effect sent to the spec.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 提交期间不处理；有已编辑草稿时只收起编辑器并保留草稿，否则清空编辑器。 */
internal suspend fun reviewDismissEditorMutation(
    state: ChangeableState<ReviewState>,
    editor: ReviewAction.DismissEditor,
): ChangedState<ReviewState> = if (state.snapshot.isSubmitting) {
    state.noChange()
} else if (state.snapshot.hasEditedDraft()) {
    // Both flags are reset so the editor reopens collapsed, while the draft rating and content
    // stay in state for the next OpenEditor.
    state.mutate { it.copy(isEditorVisible = false, isEditorExpanded = false) }
} else state.mutate { it.clearEditor() }
