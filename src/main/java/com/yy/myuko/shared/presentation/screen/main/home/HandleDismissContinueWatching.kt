/*
 * Dismisses the continue-watching prompt: marks it consumed, drops a cold-start cast resume only
 * when the prompt came from one, and clears the prompt fields.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 用户不继续观看：标记提示已消费；有投屏恢复时消费冷启动恢复记录，并清掉提示。
 */
internal suspend fun handleDismissContinueWatching(
    model: HomeViewModel,
    state: ChangeableState<HomeState>,
    action: HomeAction.DismissContinueWatching,
): ChangedState<HomeState> {
    model.continueWatchingPrompt.markConsumed()
    // Without a cast device name there is no cast resume to drop.
    if (state.snapshot.castResumeDeviceName != null) {
        model.castPlaybackSession()?.consumeColdStartResume()
    }
    return state.mutate { copy(continueWatchingItem = null, castResumeDeviceName = null) }
}
