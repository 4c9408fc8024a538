/*
 * Updates isPaused only when it differs, sending PauseDanmakuHost with the new value before
 * storing it.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 仅落状态 + 推 [DanmakuEffect.PauseDanmakuHost]。
 */
internal class SetPausedHandler(private val machine: DanmakuStateMachine) {

    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.SetPaused
    ): ChangedState<DanmakuState> {
        // A repeated pause or resume returns noChange and sends no effect, so the Host is not told
        // twice.
        if (action.paused == state.snapshot.isPaused) return state.noChange()
        machine.onEffect(DanmakuEffect.PauseDanmakuHost(action.paused))
        return state.mutate { copy(isPaused = action.paused) }
    }
}
