/*
 * Handles a playback-speed change while the state is AdPending. The machine applies the new speed
 * to the player before the state copy, and only playbackSpeed changes, so the state remains
 * AdPending.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.AdPending
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackAction.SetPlaybackSpeed

/** AdPending 终态播放速度：应用播放器设置，只改速度字段。 */
internal class AdPendingPlaybackSpeedHandler(private val machine: PlaybackStateMachine) {
    suspend operator fun invoke(
        state: ChangeableState<AdPending>,
        speed: SetPlaybackSpeed,
    ): ChangedState<PlaybackState> {
        // Aspect ratio is read from the snapshot, so the player call carries both settings.
        machine.onApplyPlayerSettings(speed.speed, state.snapshot.aspectRatioMode)
        return state.mutate {
            copy(
                playbackSpeed = speed.speed,
            )
        }
    }
}
