/*
 * Flips isEnabled in one mutate: clears the Host when the result is off and always persists the
 * new value.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

/**
 * 弹幕开关翻转：关闭时清屏，并持久化新的开关状态。
 */
internal class ToggleHandler(private val machine: DanmakuStateMachine) {
    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        danmaku: DanmakuAction.Toggle
    ): ChangedState<DanmakuState> {
        return state.mutate {
            // Example: isEnabled true gives newEnabled false, so clear, then persist
            // SetEnabled(false); starting from false only persists SetEnabled(true).
            val newEnabled = !isEnabled
            if (!newEnabled) {
                machine.onEffect(DanmakuEffect.ClearDanmakuHost)
            }
            machine.onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetEnabled(newEnabled)))
            copy(isEnabled = newEnabled)
        }
    }
}
