/*
 * Applies a render or filter config to the engine at once and persists only its difference from
 * the config held in state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.mapper.toRenderConfigMutation

/** 渲染/过滤偏好客户端应用 + 持久化（[DanmakuAction.UpdateConfig]）。 */
internal suspend fun DanmakuStateMachine.handleRenderConfigUpdate(
    snapshot: ChangeableState<DanmakuState>,
    action: DanmakuAction.UpdateConfig,
): ChangedState<DanmakuState> {
    onEffect(DanmakuEffect.ApplyConfig(action.config))
    // Compared with the config from before this update; a null mutation persists nothing.
    toRenderConfigMutation(action.config, snapshot.snapshot.config)?.let { mutation ->
        onEffect(DanmakuEffect.PersistMutation(mutation))
    }
    // Stored last so the comparison above still sees the old value.
    return snapshot.mutate { copy(config = action.config) }
}
