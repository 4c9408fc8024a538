package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/**
 * Handler for [PlaybackAction.PlaybackFinished], the end of a trial clip: playback waits for the
 * login with the trial as its retry, so logging in starts the episode and [PlaybackAction.ReplayTrial]
 * plays the clip again from its start. A finish while no trial plays changes nothing.
 */
internal class TrialFinishedHandler(
    private val machine: PlaybackStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: PlaybackAction.PlaybackFinished,
    ): ChangedState<out PlaybackState> {
        val playing = state.snapshot
        if (!playing.isTrial) return state.noChange()
        machine.onLoginRequired(PlaybackLoginRetry.TrialPlayback)
        return state.override {
            PlaybackState.AwaitingLogin(
                selection = playing.selection,
                targetQuality = playing.selectedQuality.quality,
                playbackSpeed = playing.playbackSpeed,
                aspectRatioMode = playing.aspectRatioMode,
                skipLocal = playing.skipLocal,
                allowServerPlaylist = playing.allowServerPlaylist,
                retry = PlaybackLoginRetry.TrialPlayback,
                cause = ResolveCause.Retry,
            )
        }
    }
}
