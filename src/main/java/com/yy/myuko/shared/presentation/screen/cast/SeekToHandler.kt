/*
 * Turns a UI absolute seek into a playback command. It logs the request and drops it when playback
 * facts or a positive duration are missing. Otherwise it clamps the target and passes feedback and
 * a seek effect to spec.command.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SeekToHandler(
    private val spec: CastStateMachineSpec,
) {
    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        action: CastAction.SeekTo,
    ): ChangedState<CastState> {
        val playback = state.snapshot.playback
        spec.castDebugLogger.d {
            "UI 绝对 seek 动作: positionMillis=${action.positionMillis}, quality=${playback?.quality?.code}, " +
                "durationMillis=${playback?.durationMillis}, canSeek=${state.snapshot.capabilities.canSeek}, playbackPresent=${playback != null}"
        }
        if (playback == null || playback.durationMillis <= 0L) {
            spec.castDebugLogger.d { "UI 绝对 seek 未派发: 缺少播放事实或有效时长" }
            return state.noChange()
        }
        // Clamps the target into the track, so 90000 with a duration of 60000 becomes 60000, and
        // -5 becomes 0.
        val target = action.positionMillis.coerceIn(0L, playback.durationMillis)
        return spec.command(
            state = state,
            nextFeedback = { spec.seekFeedback(target, backward = target < playback.positionMillis) },
            runCommand = seekEffect(spec, target),
        )
    }
}
