/*
 * Handles a user picking an episode. Picking the current episode again gets a response that
 * depends on the state. Idle starts playback. A finished Playing state replays, or restarts
 * through AccessPending when the replay cannot happen. AwaitingLogin asks for login again, and a
 * Retryable error retries with its saved context. Other Error states go through a full switch
 * marked Retry, and every remaining state ignores the pick. A different episode goes to
 * performEpisodeSwitch with the SwitchEpisode cause and the autoplay guard on. The AccessPending
 * restart and the Retryable retry both bump episodeSwitchSeq and clear the source-rejected
 * decision before changing state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/** Handler for [PlaybackAction.SelectEpisode]. */
internal class SelectEpisodeHandler(
    private val stateMachine: PlaybackStateMachine,
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState>,
        action: PlaybackAction.SelectEpisode,
    ): ChangedState<out PlaybackState> {
        val snapshot = state.snapshot
        // Force-unwrapped: this handler assumes the state always has a selection.
        val currentSelection = snapshot.selection!!
        PlaybackStateMachine.SwitchRaceLogger.d {
            "PlaybackSM: SelectEpisode name=${action.episodeName} num=${action.episodeNumber} " +
                "currentState=${snapshot::class.simpleName}"
        }
        val isSameEpisode = action.episodeName == currentSelection.episodeName &&
            action.episodeNumber == currentSelection.episodeNum
        val idleSnapshot = snapshot as? PlaybackState.Idle
        if (isSameEpisode && idleSnapshot != null) {
            PlaybackStateMachine.SwitchRaceLogger.d {
                "PlaybackSM: SelectEpisode → same episode in Idle, start playback"
            }
            // The next state is built from the Idle snapshot itself, so the settings held there
            // carry into the access step.
            return state.override { stateMachine.idleStartAccessPending(idleSnapshot) }
        }
        val playingSnapshot = snapshot as? PlaybackState.Playing
        if (isSameEpisode && playingSnapshot != null && playingSnapshot.finishedWithoutNextEpisode) {
            PlaybackStateMachine.SwitchRaceLogger.d {
                "PlaybackSM: SelectEpisode → same episode finished, replay from start"
            }
            // True means the existing player restarted; only the finished flag is cleared and
            // every other Playing field is kept.
            val replayed = stateMachine.onReplayFinished(
                playingSnapshot.selection.episodeName,
                playingSnapshot.selection.episodeNum,
            )
            if (replayed) {
                return state.override { playingSnapshot.copy(finishedWithoutNextEpisode = false) }
            }
            // Player gone: full re-resolve.
            PlaybackStateMachine.SwitchRaceLogger.d {
                "PlaybackSM: SelectEpisode → replay player gone, restart via AccessPending"
            }
            // Same preparation as the Retryable path: bump the sequence and drop the remembered
            // source-rejected decision, then re-resolve.
            stateMachine.episodeSwitchSeq++
            stateMachine.forgetSourceRejectedDecision()
            return state.override {
                // Reuses the quality at selectedQualityIndex. If the index is out of range, for
                // example index 2 with two options, targetQuality is null. The restart begins at 0
                // and is not paused.
                val fallbackId = playingSnapshot.qualityOptions.getOrNull(playingSnapshot.selectedQualityIndex)?.quality
                PlaybackState.AccessPending(
                    selection = playingSnapshot.selection,
                    targetQuality = fallbackId,
                    startWith = 0L,
                    playbackSpeed = playingSnapshot.playbackSpeed,
                    aspectRatioMode = playingSnapshot.aspectRatioMode,
                    resumePaused = false,
                    skipLocal = playingSnapshot.skipLocal,
                    allowServerPlaylist = playingSnapshot.allowServerPlaylist,
                    cause = ResolveCause.Retry,
                )
            }
        }
        if (isSameEpisode && snapshot is PlaybackState.AwaitingLogin) {
            PlaybackStateMachine.SwitchRaceLogger.d {
                "PlaybackSM: SelectEpisode → same episode in AwaitingLogin, ask login again"
            }
            stateMachine.onLoginRequired(snapshot.retry)
            return state.noChange()
        }
        // The order matters: this catches the same episode in every non-Error state, such as
        // loading or a Playing state that is not finished, so only Error states get past here.
        if (isSameEpisode && snapshot !is PlaybackState.Error) {
            PlaybackStateMachine.SwitchRaceLogger.d { "PlaybackSM: SelectEpisode → same episode, ignored" }
            return state.noChange()
        }
        val retryableSnapshot = snapshot as? PlaybackState.Error.Retryable
        // A non-retryable Error skips this branch and reaches the full switch below.
        if (isSameEpisode && retryableSnapshot != null) {
            PlaybackStateMachine.SwitchRaceLogger.d {
                "PlaybackSM: SelectEpisode → same episode in retryable error, retry"
            }
            stateMachine.episodeSwitchSeq++
            stateMachine.forgetSourceRejectedDecision()
            return state.override {
                stateMachine.retryAccessPending(currentSelection, retryableSnapshot.retryContext)
            }
        }
        // Only a same-episode non-retryable Error gets here, and it clears the decision before
        // re-switching.
        if (isSameEpisode) {
            stateMachine.forgetSourceRejectedDecision()
        }
        // A same-episode error switches with the Retry cause and no autoplay guard. A different
        // episode uses SwitchEpisode with the guard on.
        return stateMachine.performEpisodeSwitch(
            state = state,
            targetEpisodeName = action.episodeName,
            targetEpisodeNumber = action.episodeNumber,
            resolveCause = if (isSameEpisode) ResolveCause.Retry else ResolveCause.SwitchEpisode,
            reason = "SelectEpisode",
            applyAutoplayGuard = !isSameEpisode,
        )
    }
}
