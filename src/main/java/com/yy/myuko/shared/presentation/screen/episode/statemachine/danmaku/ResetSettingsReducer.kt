/*
 * Restores danmaku settings to defaults in one step. It sends the default engine config to the
 * machine, queues three persist effects, and then rewrites the matching state fields.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.presentation.screen.episode.mapper.defaultEngineDanmakuConfig
import com.yy.myuko.shared.presentation.screen.episode.mapper.toRenderConfigMutation

internal class ResetSettingsReducer(
    private val machine: DanmakuStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.ResetSettings,
    ): ChangedState<DanmakuState> {
        val defaults = defaultEngineDanmakuConfig
        machine.onEffect(DanmakuEffect.ApplyConfig(defaults))
        // The defaults are persisted as a render-config mutation. Type blocking and the
        // blocked-words flag each get their own mutation, so all three stored settings go back to
        // default.
        machine.onEffect(DanmakuEffect.PersistMutation(defaults.toRenderConfigMutation()))
        machine.onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.ResetTypeBlock))
        machine.onEffect(DanmakuEffect.PersistMutation(DanmakuConfigMutation.SetBlockedWordsEnabled(false)))
        // Unlike the other setters this reducer has no early exit: even when state already equals
        // the defaults, it sends every effect.
        return state.mutate {
            copy(
                config = defaults,
                typeBlock = DanmakuTypeBlock(),
                blockedWordsEnabled = false,
            )
        }
    }
}
