/*
 * Adds login recovery for playback to the Active episode state, tracked in its
 * playbackLoginRecovery field. A login-required action shows the login overlay and moves recovery
 * into waiting for that retry. While waiting with an automatic retry available on an active
 * screen, a LoggedIn emission applies prepareAutomaticRetry. On entering the Ready condition, a
 * retry-requested action is dispatched, which marks the retry as dispatched. A finished action
 * then closes it, and any new playback intent cancels recovery.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRecovery
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.cancelForNewIntent
import com.yy.myuko.shared.presentation.screen.episode.finish
import com.yy.myuko.shared.presentation.screen.episode.markRetryDispatched
import com.yy.myuko.shared.presentation.screen.episode.prepareAutomaticRetry
import com.yy.myuko.shared.presentation.screen.episode.waitForLogin
import kotlinx.coroutines.flow.Flow

internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installPlaybackLoginRecovery(
    observeLoginState: () -> Flow<LoginState>,
    showLoginOverlay: (PlaybackLoginRetry) -> Unit,
    dispatchAction: (EpisodeAction) -> Unit,
) {
    // CancelPrevious means a newer action of this type cancels the handling of an earlier one
    // still running.
    on<EpisodeAction.PlaybackIntent>(ExecutionPolicy.CancelPrevious) {
        mutate { copy(playbackLoginRecovery = playbackLoginRecovery.cancelForNewIntent()) }
    }
    on<EpisodeAction.InternalPlaybackLoginRequired>(ExecutionPolicy.CancelPrevious) { required ->
        showLoginOverlay(required.retry)
        mutate { copy(playbackLoginRecovery = playbackLoginRecovery.waitForLogin(required.retry)) }
    }
    on<EpisodeAction.InternalPlaybackLoginRetryRequested>(ExecutionPolicy.CancelPrevious) { requested ->
        mutate {
            // When the screen is inactive, the request is dropped and the state stays as it is.
            if (isScreenActive) {
                copy(playbackLoginRecovery = playbackLoginRecovery.markRetryDispatched(requested.request))
            } else {
                this
            }
        }
    }
    on<EpisodeAction.InternalPlaybackLoginRetryFinished>(ExecutionPolicy.CancelPrevious) { finished ->
        mutate { copy(playbackLoginRecovery = playbackLoginRecovery.finish(finished.request)) }
    }
    // While waiting for a login that allows an automatic retry, prepare the retry once the user is logged in.
    condition({ state ->
        state.isScreenActive &&
            (state.playbackLoginRecovery as? PlaybackLoginRecovery.Waiting)?.automaticRetryAvailable == true
    }) {
        // Collection stops once the condition no longer holds, so login changes are observed only
        // while waiting.
        collectWhileInState(observeLoginState()) { loginState ->
            if (loginState !is LoginState.LoggedIn) {
                noChange()
            } else {
                mutate { copy(playbackLoginRecovery = playbackLoginRecovery.prepareAutomaticRetry()) }
            }
        }
    }
    condition({ state -> state.isScreenActive && state.playbackLoginRecovery is PlaybackLoginRecovery.Ready }) {
        // Runs once each time the condition becomes true, so one retry request is dispatched per
        // entry.
        onEnterEffect { state ->
            val ready = state.playbackLoginRecovery as? PlaybackLoginRecovery.Ready ?: return@onEnterEffect
            dispatchAction(EpisodeAction.InternalPlaybackLoginRetryRequested(ready.request))
        }
    }
}
