/*
 * Switches playback speed by giving spec.command a feedback message that names the chosen speed
 * and an effect that applies it.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SelectPlaybackSpeedHandler(
    private val spec: CastStateMachineSpec,
) {
    /**
     * The message text is built from speed.value followed by an x suffix, and it is passed on as
     * the nextFeedback lambda.
     */
    private fun speedFeedback(action: CastAction.SelectPlaybackSpeed): CastFeedback = CastFeedback(
        message = "已切换至 ${action.speed.value}x"
    )

    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        action: CastAction.SelectPlaybackSpeed,
    ): ChangedState<CastState> = spec.command(
        state = state,
        nextFeedback = { speedFeedback(action) },
        runCommand = selectPlaybackSpeedEffect(spec, action),
    )
}
