/*
 * Ends a send attempt: it passes the current draft, the sent content and the success flag to a
 * three-argument finishSending, which builds the new draft.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun onInputSendFinished(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.InputSendFinished,
): ChangedState<DanmakuState> {
    return state.mutate { finishSending(action, this) }
}

private fun finishSending(
    action: DanmakuAction.InputSendFinished,
    state: DanmakuState,
): DanmakuState {
    // This call goes to the three-argument overload, not back into this function.
    return state.copy(
        inputDraft = finishSending(state.inputDraft, action.content, action.sent),
    )
}
