/*
 * Confirms resuming playback: marks the prompt consumed, arms and then consumes any pending
 * cold-start cast resume, and clears the prompt from state.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 用户确认继续观看：把待处理的冷启动投屏恢复记录装载后消费，并清掉提示。
 */
internal suspend fun handleConfirmCastResume(
    model: HomeViewModel,
    state: ChangeableState<HomeState>,
    action: HomeAction.ConfirmCastResume,
): ChangedState<HomeState> {
    model.continueWatchingPrompt.markConsumed()
    model.castPlaybackSession()?.let { session ->
        session.pendingColdStartResume.value?.let(session::armColdStartResume)
        session.consumeColdStartResume()
    }
    return state.mutate { copy(continueWatchingItem = null, castResumeDeviceName = null) }
}
