/*
 * Ends preparation when a line-switch fallback fails. It logs a warning, clears the revert-restart
 * entry keyed by the selection's decode retry key in the machine's slow-start ledger, and closes
 * any pending login retry. It then swaps the state for an error state built from the action's
 * message.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class LineSwitchFallbackFailedHandler(
    private val machine: PlaybackStateMachine
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.LineSwitchFallbackFailed
    ): ChangedState<PlaybackState> {
        val preparing = state.snapshot
        PlaybackStateMachine.Logger.w {
            "event=line_switch_fallback_failed " +
                "episode=${preparing.selection.episodeName} " +
                "state=preparing"
        }
        machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(preparing.selection))
        // When loginRetryRequest is null, no callback is made.
        preparing.loginRetryRequest?.let { machine.onLoginRetryFinished(it) }
        return state.override { toErrorState(RecoveryDecision.Fail.Source(action.message), preparing) }
    }
}
