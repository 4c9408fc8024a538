/*
 * Responds to a revalidation signal in the VipRequired state by replacing that state. When a
 * selection is present, a new AccessPending is built from the error state's own fields. Without
 * one, the state falls back to Idle through toIdleKeepingPlayerSettings.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.AccessPending
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.Error.VipRequired
import com.yy.myuko.shared.presentation.screen.episode.toIdleKeepingPlayerSettings

/**
 * [VipRequired] 终态收到重校验信号：
 *
 * - [selection] 非空 → [AccessPending] 重新校验，沿用终态的画质、起播位置、播放器设置、skipLocal、恢复检查点与 cause。
 * - [selection] 为空 → [toIdleKeepingPlayerSettings] 回 Idle。
 */
internal class VipRequiredHandler() {
    suspend operator fun invoke(
        state: ChangeableState<VipRequired>,
        unit: Unit,
    ): ChangedState<PlaybackState> {
        return state.override {
            // Fields here are read from the VipRequired receiver of override. A null selection
            // skips the let block and takes the Elvis branch.
            selection?.let {
                // Selection comes from the let, and the other fields are copied from the error
                // state. The unnamed true binds by position after aspectRatioMode.
                AccessPending(
                    selection = it,
                    targetQuality = targetQuality,
                    startWith = startWith,
                    playbackSpeed = playbackSpeed,
                    aspectRatioMode = aspectRatioMode,
                    true,
                    skipLocal = skipLocal,
                    sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
                    cause = cause,
                )
            } ?: toIdleKeepingPlayerSettings(null)
        }
    }
}
