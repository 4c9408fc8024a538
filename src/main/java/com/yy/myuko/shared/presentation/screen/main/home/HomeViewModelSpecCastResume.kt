/*
 * Picks the continue-watching item when watching resumes. A pending cast cold-start resume comes
 * first; otherwise the item from local play history is used. The pending resume is read once up
 * front, and both outcomes of the history lookup use it.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playhistory.error.toFriendlyMessage

/** 续看:投屏冷启动待恢复记录优先,否则使用本地播放历史的续看项。 */
internal suspend fun HomeViewModel.homeViewModelSpecCastResume(state: ChangeableState<HomeState>): ChangedState<HomeState> {
    val castPlayback = castPlaybackSession()
    val coldStartResume = castPlayback?.pendingColdStartResume?.value
    // The history lookup is skipped only when the prompt is consumed and no cold-start resume is
    // waiting, so a pending resume still shows after the prompt is consumed.
    if (continueWatchingPrompt.isConsumed() && coldStartResume == null) return state.noChange()
    return playHistoryRepository.getContinueWatchingItem().fold(
        ifLeft = { error ->
            if (coldStartResume != null) {
                state.mutate {
                    copy(
                        continueWatchingItem = coldStartResume.toContinueWatchingItem(null),
                        castResumeDeviceName = coldStartResume.deviceName,
                    )
                }
            } else {
                // A history error reaches the user only when no cold-start resume can take the
                // item's place.
                poseEffect(HomeEffect.ShowMessage(error.toFriendlyMessage()))
                state.noChange()
            }
        },
        ifRight = { localItem ->
            if (coldStartResume != null) {
                state.mutate {
                    copy(
                        continueWatchingItem = coldStartResume.toContinueWatchingItem(localItem),
                        castResumeDeviceName = coldStartResume.deviceName,
                    )
                }
            } else {
                state.mutate { copy(continueWatchingItem = localItem) }
            }
        },
    )
}
