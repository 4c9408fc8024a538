/*
 * Handles a relative seek: it logs the delta and playback facts, returns noChange when there is no
 * playback or its duration is not positive, and otherwise passes seekByEffect to command with a
 * feedback builder.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CastStateMachineSpec.seekBy(
    state: ChangeableState<CastState>,
    by: CastAction.SeekBy,
): ChangedState<CastState> {
    val playback = state.snapshot.playback

    castDebugLogger.d {
        "UI 相对 seek 动作: " +
            "deltaMillis=${by.deltaMillis}, " +
            "quality=${playback?.quality?.code}, " +
            "durationMillis=${playback?.durationMillis}, " +
            "canSeek=${state.snapshot.capabilities.canSeek}, " +
            "playbackPresent=${playback != null}"
    }

    if (playback == null || playback.durationMillis <= 0L) {
        castDebugLogger.d { "UI 相对 seek 未派发: 缺少播放事实或有效时长" }
        return state.noChange()
    }

    return command(
        state,
        {
            // Negative deltas pick the rewind text, while zero or positive ones, such as 0 or
            // 10000, pick the fast-forward text.
            CastFeedback(if (by.deltaMillis < 0L) "已发送快退请求" else "已发送快进请求")
        },
        seekByEffect(by),
    )
}
