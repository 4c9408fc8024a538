/*
 * Logs the cached volume, then calls command with volumeDownEffect and a feedback builder that
 * uses the VolumeDown icon.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CastStateMachineSpec.volumeDown(
    state: ChangeableState<CastState>,
): ChangedState<CastState> {
    // The logged delta of -5 is literal text and is not read from volumeDownEffect.
    castDebugLogger.d {
        "UI 音量动作: " +
            "direction=down, " +
            "delta=-5, " +
            "cachedVolume=${state.snapshot.playback?.volume}"
    }

    return command(
        state,
        { volumeFeedback(CastFeedbackIcon.VolumeDown) },
        volumeDownEffect(),
    )
}
