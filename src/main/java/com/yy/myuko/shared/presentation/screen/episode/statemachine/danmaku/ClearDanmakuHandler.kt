package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlin.collections.emptySet

/**
 * 清空弹幕 + 加载态，并推 [DanmakuEffect.ClearDanmakuHost] 让 Host 清屏。
 */
internal class ClearDanmakuHandler(private val machine: DanmakuStateMachine) {

    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.ClearDanmaku
    ): ChangedState<DanmakuState> {
        // Sent on every call, even when the list is already empty.
        machine.onEffect(DanmakuEffect.ClearDanmakuHost)
        return state.mutate {
            // Only list and loading reset. isEnabled and isPaused keep their values.
            copy(
                danmakuList = emptyList(),
                loadingState = DanmakuLoadingState.Idle,
            )
        }
    }
}
