/*
 * Marks the input draft as sending when a send starts. The action has no fields to read, so only
 * the draft is replaced, through startSending.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun onInputSendStarted(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.InputSendStarted,
): ChangedState<DanmakuState> {
    return state.mutate { markSending(this) }
}

private fun markSending(state: DanmakuState): DanmakuState {
    return state.copy(
        inputDraft = startSending(state.inputDraft),
    )
}
