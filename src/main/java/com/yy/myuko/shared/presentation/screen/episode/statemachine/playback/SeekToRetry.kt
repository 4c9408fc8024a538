package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * A user-initiated seek on a retryable error retries playback from the sought position
 * through [retryAccessPending]; any other seek is dropped. A completion callback on the
 * seek is always told that the seek did not finish.
 */
@Suppress("long.method")
internal suspend fun PlaybackStateMachine.seekToRetry(
    state: ChangeableState<PlaybackState.Error>,
    to: PlaybackAction.SeekTo,
): ChangedState<PlaybackState> {
    val retryable = state.snapshot as? PlaybackState.Error.Retryable ?: return state.noChange()
    val signal = to.onFinished
    // The callback is told false before any return, so both dropped and retried seeks report an
    // unfinished seek.
    signal?.invoke(false)
    val playback = retryable.selection
    // Seeks not started by the user never trigger a retry, even on a retryable error.
    if (playback == null || !to.origin.isUserInitiated()) {
        PlaybackStateMachine.Logger.i { "Error.SeekTo dropped origin=${to.origin}" }
        return state.noChange()
    }
    val retryContext = retryable.retryContext
    // A negative target is clamped to zero here and in the retry below, so -500 retries from 0.
    PlaybackStateMachine.Logger.i { "Error.SeekTo retry positionMs=${to.positionMs.coerceAtLeast(0L)} errorPositionMs=${retryContext.startWith}" }
    // Explicit retry boundary: drop any carried resolve budget.
    resolveBudgets.dropCarry()
    // A user retry clears the previous source-rejected decision.
    forgetSourceRejectedDecision()
    // Reopen through a pending-access state seeded with the sought position.
    return state.override { retryAccessPending(playback, retryContext, to.positionMs.coerceAtLeast(0L)) }
}
