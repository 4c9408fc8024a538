/*
 * Turns blocked-word filtering on or off: it ignores repeats, asks the machine to persist the new
 * flag, then records the flag in state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

internal class SetBlockedWordsEnabledReducer(
    private val machine: DanmakuStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.SetBlockedWordsEnabled,
    ): ChangedState<DanmakuState> {
        // Setting the flag to its current value returns noChange, so no persist effect is sent.
        if (action.enabled == state.snapshot.blockedWordsEnabled) return state.noChange()
        machine.onEffect(
            DanmakuEffect.PersistMutation(
                DanmakuConfigMutation.SetBlockedWordsEnabled(action.enabled),
            ),
        )
        return state.mutate {
            copy(
                blockedWordsEnabled = action.enabled,
            )
        }
    }
}
