/*
 * Stores a new fold config in the danmaku state and sends no effects.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig

internal class ApplyFoldConfigReducer {
    suspend operator fun invoke(
        state: ChangeableState<DanmakuState>,
        config: DanmakuFoldConfig,
    ): ChangedState<DanmakuState> {
        return state.mutate {
            // An equal config returns the same state instance, so nothing changes; a different
            // config yields a copy with only foldConfig replaced.
            if (foldConfig == config) this else copy(foldConfig = config)
        }
    }
}
