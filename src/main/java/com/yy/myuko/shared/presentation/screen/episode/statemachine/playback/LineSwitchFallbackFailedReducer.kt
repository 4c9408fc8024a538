/*
 * Turns a failed line-switch fallback into an error state, with one overload for AccessPending and
 * one for Playing. Both log a warning and clear the revert-restart entry in the slow-start step
 * ledger for the decoded retry key. The AccessPending path finishes any pending login retry and
 * builds a source failure through toErrorState. The Playing path stops the player first and builds
 * an Error.Source directly, so its retry context keeps the current playback settings.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext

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
        // Both overloads clear this entry, so neither error state leaves a revert-restart recorded
        // for this key.
        machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(pending.selection))
        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
        return state.override { toFallbackFailedError(action, pending) }
    }

    private fun PlaybackState.AccessPending.toFallbackFailedError(
        action: PlaybackAction.LineSwitchFallbackFailed,
        pending: PlaybackState.AccessPending,
    ): PlaybackState.Error {
        return toErrorState(
            RecoveryDecision.Fail.Source(action.message),
            pending,
        )
    }

    /**
     * Unlike the AccessPending overload, this one has no login retry to finish, and it stops the
     * player by episode name and number before the state is replaced.
     */
    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>, act: PlaybackAction.LineSwitchFallbackFailed): ChangedState<PlaybackState> {
        val cur = state.snapshot
        PlaybackStateMachine.Logger.w { "event=line_switch_fallback_failed episode=${cur.selection.episodeName} state=playing" }
        machine.slowStartStepLedger.clearRevertRestart(decodeRetryKey(cur.selection))
        machine.onStopPlayer(cur.selection.episodeName, cur.selection.episodeNum)
        return state.override { buildErrorSource(cur, act, this) }
    }

    /**
     * The retry context forces a resolve and starts at act.resumePositionMs, falling back to 0
     * when it is null, so a null position restarts the episode from its beginning. Quality, speed,
     * aspect ratio, skipLocal and allowServerPlaylist are copied from the playing state.
     */
    private fun buildErrorSource(
        cur: PlaybackState.Playing,
        act: PlaybackAction.LineSwitchFallbackFailed,
        playing: PlaybackState.Playing,
    ) = PlaybackState.Error.Source(
        selection = cur.selection, message = act.message,
        retryContext = PlaybackRetryContext(
            targetQuality = cur.selectedQuality.quality, startWith = act.resumePositionMs ?: 0L,
            playbackSpeed = cur.playbackSpeed, aspectRatioMode = cur.aspectRatioMode,
            forceResolve = true, skipLocal = cur.skipLocal, allowServerPlaylist = cur.allowServerPlaylist,
        ),
    )
}
