/*
 * Adds a danmaku the user just sent to the end of the current list, without reloading or sending
 * effects.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class AddSentDanmakuReducer {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.AddSentDanmaku,
    ): ChangedState<DanmakuState> {
        return state.mutate {
            // The plus operator builds a new list and leaves the previous state's list unchanged.
            copy(danmakuList = danmakuList + action.danmaku)
        }
    }
}
