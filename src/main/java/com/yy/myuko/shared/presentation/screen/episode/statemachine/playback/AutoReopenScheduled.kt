package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackAutoReopenPending
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Overlays the scheduled auto-reopen countdown (attempt and total) onto
 * [com.yy.myuko.shared.presentation.screen.episode.PlaybackState.Error.Source.autoReopenPending]
 * or the matching field of a `Playback` error, without changing the kind of error.
 */
internal suspend fun PlaybackStateMachine.autoReopenScheduled(
    state: ChangeableState<PlaybackState.Error>,
    scheduled: PlaybackAction.AutoReopenScheduled,
): ChangedState<PlaybackState> {
    // Only `autoReopenPending` is set or cleared; any other error state is left alone.
    val pending = scheduled.attempt?.let { PlaybackAutoReopenPending(it, scheduled.total) }
    // A null attempt gives a null pending value, which clears the countdown on either error kind.
    val snapshot = state.snapshot
    // When the countdown already matches, noChange avoids emitting an identical state for a
    // repeated schedule.
    return when (snapshot) {
        is PlaybackState.Error.Playback ->
            if (snapshot.autoReopenPending == pending) state.noChange()
            else state.override { snapshot.copy(autoReopenPending = pending) }
        is PlaybackState.Error.Source ->
            if (snapshot.autoReopenPending == pending) state.noChange()
            else state.override { snapshot.copy(autoReopenPending = pending) }
        else -> state.noChange()
    }
}
