/*
 * Maps the Preparing phase's elapsed time onto a stuck level on every tick. It writes state only
 * when a threshold is crossed.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.StuckLevel

/**
 * 装卡态 stuckLevel 刻度：每拍按已耗时复算 stuckLevel，
 * 台阶变化才 `mutate` 改字段，同级 no-op。
 *
 * 台阶：3s 后 [StuckLevel.Calming]；5s 后 [StuckLevel.Humorous]；12s 后 [StuckLevel.Upgrade]。
 */
internal class PreparingStuckLevelUpdate {

    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        elapsedMs: Long,
    ): ChangedState<out PlaybackState> {
        // Thresholds are checked from highest to lowest. For example, 7,000 ms fails the 12,000
        // check, meets 5,000 and yields Humorous. Anything under 3,000 ms gives None.
        val level = when {
            elapsedMs >= 12_000L -> StuckLevel.Upgrade
            elapsedMs >= 5_000L -> StuckLevel.Humorous
            elapsedMs >= 3_000L -> StuckLevel.Calming
            else -> StuckLevel.None
        }
        // Equal levels return noChange, so repeated ticks inside one band emit no duplicate
        // states.
        if (level == state.snapshot.stuckLevel) return state.noChange()
        return state.mutate { copy(stuckLevel = level) }
    }
}
