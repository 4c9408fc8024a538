/*
 * Answers the overlay-finished receipt by setting the ad gate back to Ready, only when the
 * receipt's videoId and loadEpoch both match the current snapshot; otherwise state is unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * Overlay 关闭回执：把 [AdGatePhase] 转回 `Ready`。
 * videoId+loadEpoch 校验防换集/重载竞态。
 */
internal fun adFreeIncentiveOverlayFinishedStep(
    state: ChangeableState<EpisodeState.Active>,
    action: EpisodeAction.AdFreeIncentiveOverlayFinished,
): ChangedState<EpisodeState> {
    // 回执不属于当前集/当前加载轮次 → 忽略
    if (state.snapshot.videoId != action.videoId || state.snapshot.loadEpoch != action.loadEpoch) {
        return state.noChange()
    }
    return state.mutate {
        copy(adGate = AdGatePhase.Ready)
    }
}
