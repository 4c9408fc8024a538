/*
 * Handles a quality pick: it logs the target and current quality with position and duration, then
 * calls switchingCommand with a switching notice, a feedback builder and selectQualityEffect.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun CastStateMachineSpec.selectQuality(
    state: ChangeableState<CastState>,
    quality: CastAction.SelectQuality,
): ChangedState<CastState> {
    castDebugLogger.d {
        "UI 清晰度动作: " +
            "targetQuality=${quality.quality.code}, " +
            "currentQuality=${state.snapshot.playback?.quality?.code}, " +
            "positionMillis=${state.snapshot.playback?.positionMillis}, " +
            "durationMillis=${state.snapshot.playback?.durationMillis}"
    }

    return switchingCommand(
        state,
        CastSwitchingNotice(
            displayName = "正在切换至 ${quality.quality.code.uppercase()}",
            stateNotice = "设置将同步到当前设备",
        ),
        {
            // Feedback reads confirmedPlayback rather than the requested quality, so it names the
            // quality actually reported; when confirmedPlayback is null the builder yields null.
            confirmedPlayback?.let {
                CastFeedback("已切换至 ${it.quality.code.uppercase()}")
            }
        },
        selectQualityEffect(quality),
    )
}
