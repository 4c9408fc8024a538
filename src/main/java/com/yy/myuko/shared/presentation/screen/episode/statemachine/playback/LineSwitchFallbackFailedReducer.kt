package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class LineSwitchFallbackFailedReducer(
    private val machine: PlaybackStateMachine,
) {
    operator fun invoke(
        state: ChangeableState<PlaybackState.AccessPending>,
        action: PlaybackAction.LineSwitchFallbackFailed,
    ): ChangedState<PlaybackState> {
        val pending = state.snapshot
        PlaybackStateMachine.Logger.w {
            "event=line_switch_fallback_failed episode=${pending.selection.episodeName} state=access_pending"
        }
        // The revert-restart entry is keyed by the same retry key derived from the selection, and
        // it is cleared before the state leaves AccessPending.
        machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(pending.selection))
        // A pending login retry is closed here too, like every other exit from AccessPending.
        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
        return state.override { toFallbackFailedError(action, pending) }
    }

    private fun PlaybackState.AccessPending.toFallbackFailedError(
        action: PlaybackAction.LineSwitchFallbackFailed,
        pending: PlaybackState.AccessPending,
    ): PlaybackState.Error {
        // The action's message is shown as a source failure.
        return toErrorState(
            RecoveryDecision.Fail.Source(action.message),
            pending,
        )
    }
}
