/*
 * Replaces the input draft's text with the typed text, through withText. Every other field of the
 * draft and of the state is kept.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun onUpdateInputDraft(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.UpdateInputDraft,
): ChangedState<DanmakuState> {
    return state.mutate { updateInputDraft(action, this) }
}

private fun updateInputDraft(
    action: DanmakuAction.UpdateInputDraft,
    state: DanmakuState,
): DanmakuState {
    return state.copy(
        inputDraft = withText(state.inputDraft, action.text),
    )
}
