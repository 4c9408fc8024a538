/*
 * Reloads danmaku after block-list changes: it clears the host, then lets
 * DanmakuState.reloadForBlockListChange produce the new state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class ReloadForBlockListChangeReducer(
    private val machine: DanmakuStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        action: DanmakuAction.ReloadForBlockListChange,
    ): ChangedState<DanmakuState> {
        // Same instance back means there is nothing to reload.
        if (state.snapshot.reloadForBlockListChange() === state.snapshot) return state.noChange()
        machine.onEffect(DanmakuEffect.ClearDanmakuHost)
        return state.mutate { reloadForBlockListChange() }
    }
}

/**
 * With an episode loaded, drops its list and loaded segments and loads it again, so danmaku of
 * authors no longer blocked come back; with none, returns this same instance.
 */
internal fun DanmakuState.reloadForBlockListChange(): DanmakuState =
    if (currentEpisodeTag == null) {
        this
    } else {
        copy(
            danmakuList = emptyList(),
            loadedSegments = emptySet(),
            loadingState = DanmakuLoadingState.Loading(),
            loadRetryAttempt = 0,
        )
    }
