/*
 * Reacts to a reclaimed offscreen player by either reopening playback in place or sending the
 * episode back through access resolution. A reclaim for a different episode than the one selected
 * is ignored. On the reopen path the machine is driven in a fixed order: hold the frame, play from
 * the known start, optionally pause, then seek. Only after those calls is the Playing state
 * overridden, and that override is re-checked against the current selection.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/**
 * Handles [PlaybackAction.ResumeOffscreenReclaimed].
 *
 * Happy path: playback is reopened on the current playable, the pause intent is re-applied and the
 * player seeks to the reclaimed position.
 *
 * Re-resolve path: a quality switch is in flight or the remote URL expired, so the state moves to
 * [PlaybackState.AccessPending] with [ResolveCause.Retry].
 */
internal class OffscreenResumeHandler(
    private val machine: PlaybackStateMachine,
) {
    suspend fun handle(
        state: ChangeableState<PlaybackState.Playing>,
        reclaimed: PlaybackAction.ResumeOffscreenReclaimed,
    ): ChangedState<PlaybackState> {
        val playing = state.snapshot
        val selection = playing.selection
        // The reclaim carries its own selection, and a mismatch means the user has moved to
        // another episode since then.
        if (reclaimed.selection != selection) {
            PlaybackStateMachine.Logger.i {
                "event=offscreen_resume_skip reason=selection_changed " +
                    "episode=${decodeRetryKey(selection)}"
            }
            return state.noChange()
        }
        // Negative positions clamp to 0; for example, -500 becomes 0, which also skips the seek
        // below.
        val resumePositionMs = reclaimed.positionMs.coerceAtLeast(0L)
        // A non-null value in either quality field counts as a switch in flight.
        val qualitySwitchInFlight =
            playing.qualityBeforeSwitch != null || playing.qualitySwitchApplying != null
        // Expiry is judged against the machine's wall clock, not playback time.
        val remoteUrlExpired =
            playing.selectedQuality.isRemoteUrlExpiredAt(
                machine.wallClockMs(),
            )
        // Clear any earlier source-rejected decision before reusing the held player.
        machine.forgetSourceRejectedDecision()
        if (qualitySwitchInFlight || remoteUrlExpired) {
            PlaybackStateMachine.Logger.i {
                "event=offscreen_resume_reresolve episode=${decodeRetryKey(selection)} " +
                    "resumeAt=$resumePositionMs reason=" +
                    if (qualitySwitchInFlight) "quality_switch" else "url_expired"
            }
            // Speed, aspect ratio and the resume position carry over into the pending state.
            // allowParsingRecovery is true only when server playlists are allowed and the parse
            // mode is not ServerSide.
            val reresolved =
                PlaybackState.AccessPending(
                    selection = selection,
                    targetQuality = playing.selectedQuality.quality,
                    startWith = resumePositionMs,
                    playbackSpeed = playing.playbackSpeed,
                    aspectRatioMode = playing.aspectRatioMode,
                    resumePaused = reclaimed.resumePaused,
                    skipLocal = playing.skipLocal,
                    allowServerPlaylist =
                        playing.allowServerPlaylist &&
                            playing.parseMode != ResolvedParseMode.ServerSide,
                    cause = ResolveCause.Retry,
                )
            // skipAdGate is set only when the machine reports that recovery may skip the ad gate
            // for this selection.
            val pending = if (machine.canRecoverySkipAdGate(selection)) reresolved.copy(recoverySkipAdGate = true) else reresolved
            return state.override { pending }
        }
        PlaybackStateMachine.Logger.i {
            "event=offscreen_resume episode=${decodeRetryKey(selection)} " +
                "resumeAt=$resumePositionMs paused=${reclaimed.resumePaused}" +
                " quality=${playing.selectedQuality.quality.code}"
        }
        // The frame is held before the reopen so the player is reopened with the last picture
        // still shown.
        machine.onHoldFrameForReopen(selection.episodeName, selection.episodeNum)
        val reopenedPlayable = playing.currentPlayable
        // playWithKnownStart returns the start that is stored as startPositionMs below.
        val reopenedStartMs = machine.playWithKnownStart(selection, reopenedPlayable, resumePositionMs)
        if (reclaimed.resumePaused) {
            machine.onPausePlayer(selection.episodeName, selection.episodeNum)
        }
        // A clamped position of 0 needs no seek, because playback already begins from the known
        // start.
        if (resumePositionMs > 0L) {
            machine.onSkipTo(resumePositionMs)
        }
        // The selection is re-checked inside the override, so state that now belongs to another
        // episode is returned unchanged.
        return state.override { current ->
            if (current.selection != selection) {
                current
            } else {
                current.copy(
                    playbackGeneration = reopenedStartMs,
                    continueWatchingResolution = ContinueWatchingResolution.Completed,
                )
            }
        }
    }
}
