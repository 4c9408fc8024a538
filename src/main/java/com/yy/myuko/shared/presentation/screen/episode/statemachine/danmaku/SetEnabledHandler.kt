/*
 * Applies an enabled change not made by the user: returns noChange when the value already matches,
 * otherwise clears the Host when turning off and stores the new flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * enabled 未变时不改动；关闭时清屏。
 */
internal class SetEnabledHandler(private val machine: DanmakuStateMachine) {

    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.SetEnabled
    ): ChangedState<DanmakuState> {
        // This path never persists. An unchanged value sends no
        // clear effect.
        if (action.enabled == state.snapshot.isEnabled) return state.noChange()
        // The effect is sent before the state is mutated; turning on sends nothing.
        if (!action.enabled) machine.onEffect(DanmakuEffect.ClearDanmakuHost)
        return state.mutate { copy(isEnabled = action.enabled) }
    }
}
