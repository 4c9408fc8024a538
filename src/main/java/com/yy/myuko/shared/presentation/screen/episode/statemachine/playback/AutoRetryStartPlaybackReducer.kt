/*
 * Handles an automatic retry from an Error state. When a selection exists, the resolve budget must
 * admit the retry; if it does not, a warning with the budget log tail is written and the Error
 * stays. Admitted retries, and errors with no selection, become whatever errorRetryState builds.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class AutoRetryStartPlaybackReducer(
    private val machine: PlaybackStateMachine,
) {
    operator fun invoke(
        state: ChangeableState<PlaybackState.Error>,
        action: PlaybackAction.AutoRetryStartPlayback,
    ): ChangedState<PlaybackState> {
        val pending = state.snapshot
        val selection = pending.selection
        // An auto retry must be admitted by the resolve budget; a blocked retry keeps the Error state.
        if (selection != null && !machine.resolveBudgets.admitAutoRetry(selection)) {
            PlaybackStateMachine.Logger.w {
                "event=resolve_budget_terminal_retry_blocked episode=${selection.episodeName} " +
                    "reason=full_reopen_used ${machine.resolveBudgetLogTail(selection)}"
            }
            return state.noChange()
        }
        // The true flag is the only difference from StartPlaybackFromErrorReducer, which passes
        // false for the same call.
        val nextState = machine.errorRetryState(
            state.snapshot,
            true,
        )
        return state.override { nextState }
    }
}
