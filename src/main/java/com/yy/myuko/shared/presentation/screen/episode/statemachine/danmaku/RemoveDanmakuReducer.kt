/*
 * Removes one danmaku by id. It first emits an effect that removes the item from the host, then
 * filters it out of the state list.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun DanmakuStateMachine.onRemoveDanmaku(
    state: ChangeableState<DanmakuState>,
    action: DanmakuAction.RemoveDanmaku,
): ChangedState<DanmakuState> {
    onEffect(DanmakuEffect.RemoveDanmakuFromHost(action.danmakuId))
    return state.mutate { removeDanmaku(action, this) }
}

private fun removeDanmaku(
    action: DanmakuAction.RemoveDanmaku,
    state: DanmakuState,
): DanmakuState {
    return state.copy(
        danmakuList = state.danmakuList.filter { it.id != action.danmakuId },
    )
}
