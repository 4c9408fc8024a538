/*
 * Handles a seek action without performing a seek. It reports failure to the caller at once.
 * During an auto-recovery refetch it keeps only user-initiated seeks as the recovery target, and
 * moves the recovery checkpoint when that target changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import kotlin.ranges.coerceAtLeast

// 自动恢复重取期间只把用户发起的 seek 记为恢复目标，其余 seek 丢弃。
internal fun PlaybackStateMachine.handleSeekTo(
    state: ChangeableState<PlaybackState>,
    to: PlaybackAction.SeekTo,
): ChangedState<PlaybackState> {
    // 此处不执行真实 seek，立即以 false 回执 onFinished。
    to.onFinished?.invoke(false)
    val current = state.snapshot
    return if (current.isAutoRecoveryRefetch() && to.origin.isUserInitiated()) {
        // Negative positions are clamped, so a seek to -500 ms becomes a target of 0.
        val recoveryPositionMs = to.positionMs.coerceAtLeast(0L)
        PlaybackStateMachine.Logger.i {
            "event=recovery_seek_kept state=${current::class.simpleName} " +
                "from=${current.pendingStartWith()} to=$recoveryPositionMs"
        }
        state.mutate {
            withRecoverySeekTarget(recoveryPositionMs).also { updated ->
                if (updated !== this) {
                    moveRecoveryCheckpoint(pendingRecoveryCheckpointMs(), recoveryPositionMs)
                }
            }
        }
    } else {
        PlaybackStateMachine.Logger.i {
            "event=recovery_seek_dropped state=${current::class.simpleName} origin=${to.origin}"
        }
        state.noChange()
    }
}
