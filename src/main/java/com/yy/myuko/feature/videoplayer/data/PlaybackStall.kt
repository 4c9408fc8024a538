/*
 * Treats a player paused because its buffer ran empty as stalled rather than user-paused, so
 * playing checks and the pause toggle count it as playing. Snapshot and flow forms combine
 * playbackState with the optional PlaybackPauseOrigin feature. Each extension has a @JvmName
 * plain-function twin taking the player.
 */
package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/** A player paused by an empty buffer ([PlaybackPauseOrigin]) counts as [PlaybackState.PAUSED_BUFFERING]. */
private fun withStall(state: PlaybackState, pausedByBuffering: Boolean): PlaybackState =
    if (state == PlaybackState.PAUSED && pausedByBuffering) PlaybackState.PAUSED_BUFFERING else state

/**
 * PAUSED_BUFFERING counts here, so a buffer stall is not mistaken for a user pause.
 */
private fun playingOrStalled(state: PlaybackState): Boolean =
    state == PlaybackState.PLAYING || state == PlaybackState.PAUSED_BUFFERING

/**
 * A player without PlaybackPauseOrigin reads as never paused by buffering, so PAUSED stays PAUSED.
 */
fun MediampPlayer.playbackStateWithStall(): PlaybackState =
    withStall(playbackState.value, features[PlaybackPauseOrigin]?.pausedByBuffering?.value == true)

@JvmName("playbackStateWithStallOf")
fun playbackStateWithStall(player: MediampPlayer): PlaybackState = player.playbackStateWithStall()

/**
 * A missing feature falls back to a constant false flow. distinctUntilChanged drops repeated
 * states when either source re-emits.
 */
fun MediampPlayer.playbackStateWithStallFlow(): Flow<PlaybackState> =
    combine(playbackState, features[PlaybackPauseOrigin]?.pausedByBuffering ?: flowOf(false), ::withStall)
        .distinctUntilChanged()

@JvmName("playbackStateWithStallFlowOf")
fun playbackStateWithStallFlow(player: MediampPlayer): Flow<PlaybackState> = player.playbackStateWithStallFlow()

fun MediampPlayer.isPlayingOrStalled(): Boolean = playingOrStalled(playbackStateWithStall())

@JvmName("isPlayingOrStalledOf")
fun isPlayingOrStalled(player: MediampPlayer): Boolean = player.isPlayingOrStalled()

fun MediampPlayer.playingOrStalledFlow(): Flow<Boolean> =
    playbackStateWithStallFlow().map(::playingOrStalled).distinctUntilChanged()

@JvmName("playingOrStalledFlowOf")
fun playingOrStalledFlow(player: MediampPlayer): Flow<Boolean> = player.playingOrStalledFlow()

/** Pauses a playing or stalled player and returns true; otherwise resumes and returns false. */
fun togglePauseRespectingStall(player: MediampPlayer): Boolean =
    if (player.isPlayingOrStalled()) {
        // A stalled player is paused, not resumed, so the toggle turns a buffering stall into a
        // deliberate pause.
        player.pause()
        true
    } else {
        player.resume()
        false
    }
