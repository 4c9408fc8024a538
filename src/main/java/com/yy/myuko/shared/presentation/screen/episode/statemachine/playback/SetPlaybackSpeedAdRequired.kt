package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Applies a playback-speed change taken while the [PlaybackState.Error.AdRequired] screen is
 * shown: the player settings are applied with the current aspect ratio, and the new speed is
 * stored in the state without leaving the screen.
 */
internal fun PlaybackStateMachine.setPlaybackSpeedAdRequired(
    state: ChangeableState<PlaybackState.Error.AdRequired>,
    speed: PlaybackAction.SetPlaybackSpeed,
): ChangedState<PlaybackState> {
    // The player gets the new speed with the unchanged aspect ratio before the state records it,
    // so both hold the same speed.
    onApplyPlayerSettings(speed.speed, state.snapshot.aspectRatioMode)
    return state.mutate { copy(playbackSpeed = speed.speed) }
}
