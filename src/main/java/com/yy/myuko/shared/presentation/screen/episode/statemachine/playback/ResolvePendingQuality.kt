/*
 * Moves a playing episode to AccessPending when a membership quality is waiting to be applied. It
 * reads the player position, which is clamped at zero, as the resume point, and carries over the
 * speed and aspect ratio. The cause is recorded as SwitchQuality.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

internal class ResolvePendingQuality(
    private val machine: PlaybackStateMachine
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: Unit
    ): ChangedState<PlaybackState> {
        // With nothing pending, the handler returns before it asks the player for its position.
        val pendingQuality = state.snapshot.pendingMembershipQuality ?: return state.noChange()
        // A negative position such as -1 becomes 0, so AccessPending never starts before the
        // beginning.
        val currentPositionMs = machine.onGetCurrentPosition()
            .coerceAtLeast(0L)
        // The lambda receives the state as it is when it is applied, which may differ from the
        // snapshot read above, so the helper checks it again.
        return state.override {
            resolvePendingQuality(
                pendingQuality = pendingQuality,
                currentPositionMs = currentPositionMs,
                playing = this
            )
        }
    }

    // Switches to the pending quality only while it is still pending and no other quality selection is in flight.
    private fun resolvePendingQuality(
        pendingQuality: VideoQualityUi,
        currentPositionMs: Long,
        playing: PlaybackState.Playing
    ): PlaybackState {
        // If the pending quality changed or was cleared after the snapshot, the state is left as
        // it is rather than switched to a stale quality.
        if (playing.pendingMembershipQuality != pendingQuality || playing.qualitySelectionRequest != null) {
            return playing
        }
        if (playing.qualitySelectionOutcome != null) {
            return playing
        }
        // At this point playing.pendingMembershipQuality equals pendingQuality.
        return PlaybackState.AccessPending(
            selection = playing.selection,
            targetQuality = playing.pendingMembershipQuality,
            startWith = currentPositionMs,
            playbackSpeed = playing.playbackSpeed,
            aspectRatioMode = playing.aspectRatioMode,
            cause = ResolveCause.SwitchQuality
        )
    }
}
