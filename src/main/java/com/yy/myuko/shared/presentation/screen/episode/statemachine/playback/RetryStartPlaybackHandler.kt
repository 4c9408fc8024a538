/*
 * Moves AwaitingLogin to AccessPending when a login retry is requested. Unlike a trial replay,
 * each carried field keeps the waiting state's value as-is, including the start position,
 * forceResolve, recovery checkpoint and cause. The new attempt therefore picks up the same request
 * that stopped for login.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Handler: `RetryStartPlaybackHandler` — the `AwaitingLogin`
 * `onEach<PlaybackAction.RetryStartPlayback>` branch.
 *
 * Re-opens the access chain via `AccessPending`, carrying the waiting state's
 * fields over together with the action's request.
 */
internal class RetryStartPlaybackHandler {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.AwaitingLogin>,
        action: PlaybackAction.RetryStartPlayback
    ): ChangedState<out PlaybackState> {
        val awaitingLogin = state.snapshot
        // override swaps the state subtype rather than editing it in place. action.request is the
        // only value that does not come from the snapshot.
        return state.override {
            PlaybackState.AccessPending(
                selection = awaitingLogin.selection,
                targetQuality = awaitingLogin.targetQuality,
                startWith = awaitingLogin.startWith,
                playbackSpeed = awaitingLogin.playbackSpeed,
                aspectRatioMode = awaitingLogin.aspectRatioMode,
                forceResolve = awaitingLogin.forceResolve,
                skipLocal = awaitingLogin.skipLocal,
                allowServerPlaylist = awaitingLogin.allowServerPlaylist,
                sourceRecoveryCheckpointMs = awaitingLogin.sourceRecoveryCheckpointMs,
                loginRetryRequest = action.request,
                cause = awaitingLogin.cause,
            )
        }
    }
}
