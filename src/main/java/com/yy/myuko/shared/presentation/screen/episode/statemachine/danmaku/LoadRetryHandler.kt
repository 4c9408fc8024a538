/*
 * Waits out a backoff chosen by the current retry attempt, then moves an Error state to Loading
 * with the attempt incremented.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.delay

/** 退避后自动重拉（仅 Error 态、attemptSnapshot 仍与当前 loadRetryAttempt 一致时触发）。 */
internal suspend fun DanmakuStateMachine.handleLoadRetry(
    snapshot: ChangeableState<DanmakuState>,
): ChangedState<DanmakuState> {
    val attemptSnapshot = snapshot.snapshot.loadRetryAttempt
    // Attempt 0 uses the first backoff entry, and attempt 1 the second.
    val delayMs = loadRetryBackoffMs[attemptSnapshot]
    delay(delayMs)
    segmentCapLog.i {
        "弹幕加载失败自动重拉 attempt=${attemptSnapshot + 1}/${loadRetryBackoffMs.size} tag=${snapshot.snapshot.currentEpisodeTag}"
    }
    return snapshot.mutate {
        // State may change during the delay; if loadingState or loadRetryAttempt no longer
        // matches, this retry does nothing.
        if (loadingState is DanmakuLoadingState.Error && loadRetryAttempt == attemptSnapshot) {
            copy(
                loadingState = DanmakuLoadingState.Loading(attempt = attemptSnapshot + 1),
                loadRetryAttempt = attemptSnapshot + 1,
            )
        } else {
            this
        }
    }
}
