/*
 * Handles a timeout tick while playback waits in AccessPending. The startup cap is checked against
 * the retry key decoded from the selection and the current time. When the cap is due, the machine
 * records it, any pending login retry is finished, and the state becomes a playback Error with
 * auto-reopen set. Otherwise the state is returned unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class AccessPendingTimeoutReducer(
    private val machine: PlaybackStateMachine,
) {
    /**
     * Lands the pre-engine startup cap once it is due and moves to an [PlaybackState.Error]
     * with auto reopen; otherwise the state is left unchanged.
     */
    operator fun invoke(
        state: ChangeableState<PlaybackState.AccessPending>,
        nowMs: Long,
    ): ChangedState<PlaybackState> {
        val pending = state.snapshot
        val usage = decodeRetryKey(pending.selection)
        // The check runs before landPreEngineStartupCap, so the cap is recorded only on the tick
        // where it is due.
        if (!machine.preEngineStartupCapDue(usage, nowMs)) return state.noChange()
        machine.landPreEngineStartupCap(usage, nowMs, "access_pending", pending.selection)
        // A null loginRetryRequest skips the callback.
        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
        return state.override { toTimeoutError(pending) }
    }

    private fun PlaybackState.AccessPending.toTimeoutError(
        pending: PlaybackState.AccessPending,
    ): PlaybackState.Error {
        return toErrorState(
            RecoveryDecision.Fail.Playback("\u52a0\u8f7d\u8d85\u65f6\uff0c\u70b9\u51fb\u91cd\u8bd5"),
            pending,
        ).withAutoReopen(
            null,
            true,
            true,
        )
    }
}
