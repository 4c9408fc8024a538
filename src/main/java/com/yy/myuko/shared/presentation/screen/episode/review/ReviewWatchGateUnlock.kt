/*
 * Applies a watch-gate update for one video, persisting an unlock earned by watching alone and
 * changing state only for the video on screen.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore

/** 观看门槛更新：已达解锁条件但尚未标记时写入解锁标记；仅当前视频且门槛有变化时更新状态。 */
internal fun ReviewStateMachineSpec.reviewWatchGateUnlock(state: ChangeableState<ReviewState>, pair: Pair<String, ReviewWatchGate?>): ChangedState<ReviewState> {
        val videoId = pair.first
        val gate = pair.second
        // isUnlocked without unlockedMark means watchedSeconds has reached requiredSeconds, so the
        // mark is written then; the write is skipped when the store is null.
        if (gate != null && gate.isUnlocked && !gate.unlockedMark) watchProgressStore?.markUnlocked(videoId)
        // The gate comparison uses ReviewWatchGate's value equality.
        return if (state.snapshot.videoId == videoId && state.snapshot.watchGate != gate) {
            state.mutate { withWatchGate(gate)(this) }
        } else {
            state.noChange()
        }
    }

private fun withWatchGate(gate: ReviewWatchGate?): ReviewState.() -> ReviewState = {
        this.copy(
            watchGate = gate
        )
    }
