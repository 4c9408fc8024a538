/*
 * Logs the cached volume, then calls command with volumeUpEffect and a feedback builder that uses
 * the VolumeUp icon.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CastStateMachineSpec.volumeUp(
    state: ChangeableState<CastState>,
): ChangedState<CastState> {
    // The logged delta of 5 is literal text and is not read from volumeUpEffect.
    castDebugLogger.d {
        "UI 音量动作: " +
            "direction=up, " +
            "delta=5, " +
            "cachedVolume=${state.snapshot.playback?.volume}"
    }

    return command(
        state,
        { volumeFeedback(CastFeedbackIcon.VolumeUp) },
        volumeUpEffect(),
    )
}
