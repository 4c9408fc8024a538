/*
 * Pauses playback while a page is visible: it opens a pause session on a shared or its own
 * controller, seeds the session with the current stall-aware state, then feeds it each later state
 * from a flow. On leaving composition the session is cancelled and released. Helpers build the
 * per-player controller, match resume ownership and sort states by whether they need a temporary
 * pause.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStallFlow
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/**
 * While [visible], holds a page pause session on a [PlaybackPauseController]
 * (the one provided through [LocalPlaybackPauseController], or else one remembered
 * for [playerState]) and keeps the session fed with the player's state as read
 * through [playbackStateWithStall] / [playbackStateWithStallFlow].
 */
@Composable
fun PausePlaybackWhileVisible(
    visible: Boolean,
    playerState: MediampPlayer,
) {
    // Returning before any remember call means that when visible turns false, the session leaves
    // composition and its onDispose runs.
    if (!visible) return
    val providedController = LocalPlaybackPauseController.current
    // This is called even when a controller is provided, so the composable call sequence stays the
    // same.
    val ownController = rememberPlaybackPauseController(playerState)
    val controller = providedController ?: ownController
    // The key is the player and the controller: a change to either opens a new session, and the
    // effect keyed on the session disposes the old one.
    val session = remember(playerState, controller) {
        controller.openPagePauseSession(
            { playbackStateWithStall(playerState) },
            playerState::pause,
            playerState::resume,
            playerState,
        )
    }
    DisposableEffect(session) {
        // Seeds the session at once instead of waiting for the flow's first emission.
        session.onPlaybackStateChanged(playbackStateWithStall(playerState))
        onDispose {
            session.cancelByOwner()
            // If the lifecycle handoff returns false, the session is released directly, so it is
            // released either way.
            if (!session.releaseToLifecycle()) session.release()
        }
    }
    LaunchedEffect(session, playerState) {
        playbackStateWithStallFlow(playerState).collect { effective ->
            session.onPlaybackStateChanged(effective)
        }
    }
}

/**
 * Optional shared pause controller; when none is provided, each caller remembers its own.
 */
val LocalPlaybackPauseController = staticCompositionLocalOf<PlaybackPauseController?> { null }

/**
 * Returns false for a null receiver or a null target.
 */
internal fun ResumeOwnership?.matches(identity: Any?): Boolean =
    this?.target?.matches(identity) == true

@Composable
fun rememberPlaybackPauseController(playerState: MediampPlayer): PlaybackPauseController {
    // The carry has no key, so it outlives player changes while the controller is rebuilt for each
    // player.
    val lifecycleCarry = remember { PlaybackLifecycleResumeCarry() }
    return remember(playerState) {
        PlaybackPauseController(
            playerStateSource = { playbackStateWithStall(playerState) },
            onPause = { playerState.pause() },
            onResume = { playerState.resume() },
            controllerIdentity = playerState,
            lifecycleResumeCarry = lifecycleCarry,
        )
    }
}

internal fun requiresTemporaryPause(state: PlaybackState): Boolean =
    when (state) {
        PlaybackState.READY,
        PlaybackState.PLAYING,
        PlaybackState.PAUSED_BUFFERING,
        -> true

        PlaybackState.PAUSED,
        PlaybackState.FINISHED,
        PlaybackState.ERROR,
        -> false
    }
