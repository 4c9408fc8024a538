package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import kotlin.collections.getOrNull

/**
 * Autonomous reopen. Fires only while a selection and a stashed reopen are present and the
 * stamped deadline has not elapsed; it then reopens the stashed playable at the retry
 * context's start position, taken from `Retryable.retryContext.startWith`.
 */
@Suppress("long.method")
internal suspend fun PlaybackStateMachine.autoReopenPlayback(
    state: ChangeableState<PlaybackState.Error>,
    playback: PlaybackAction.AutoReopenPlayback,
): ChangedState<PlaybackState> {
    // Only a Retryable error carries the selection, stash and retry context a reopen needs; any
    // other error is left unchanged.
    val retryable = state.snapshot as? PlaybackState.Error.Retryable ?: return state.noChange()
    val selection = retryable.selection
    val auto = retryable.autoReopen
    // The clock is read once so the expiry check and the logged leftMs agree.
    val nowMs = wallClockMs()
    // The deadline is exclusive: with a deadline of 10000 and now at 10000, the reopen is skipped
    // as expired.
    if (selection == null || auto == null || nowMs >= auto.deadlineEpochMs) {
        PlaybackStateMachine.Logger.i {
            "event=auto_reopen_skip" +
                " leg=${playback.leg} source=${playback.source} attempt=${playback.attempt}" +
                " reason=${if (selection == null) "no_selection" else if (auto == null) "no_reopen" else "expired"}"
        }
        return state.noChange()
    }
    // The throughput check runs before any player side effects, so a prompt leaves the decision,
    // hold and player untouched.
    val retryContext = retryable.retryContext
    // A reopen below the throughput floor becomes a pending-access prompt instead of playing.
    lowThroughputReopen(
        selection = selection,
        qualityOptions = auto.qualityOptions,
        selectedQualityIndex = auto.selectedQualityIndex,
        retryContext = retryContext,
        source = "auto_reopen",
    )?.let { prompt ->
        return state.override { prompt }
    }
    PlaybackStateMachine.Logger.i {
        "event=auto_reopen" +
            " leg=${playback.leg} source=${playback.source} attempt=${playback.attempt}" +
            " episode=${decodeRetryKey(selection)}" +
            " quality=${auto.qualityOptions.getOrNull(auto.selectedQualityIndex)?.quality?.code}" +
            " resumeAt=${retryContext.startWith}" +
            " leftMs=${auto.deadlineEpochMs - nowMs}"
    }
    // Drop any earlier source-rejected decision before reopening.
    forgetSourceRejectedDecision()
    // Arm the once-per-episode startup speed hold.
    onStartupSpeedHoldOnce(selection.episodeName, selection.episodeNum)
    // Reopen the stashed playable at the error position; yields the resolution generation.
    val gen = playWithKnownStart(selection, auto.playable, retryContext.startWith)
    // Logged after the reopen because it reports the generation that call returns.
    PlaybackStateMachine.Logger.i {
        "event=startup_speed_hold_arm reason=auto_reopen" +
            " episode=${decodeRetryKey(selection)} leg=${playback.leg} source=${playback.source}" +
            " attempt=${playback.attempt} resumeAt=${retryContext.startWith} gen=$gen"
    }
    // Seek the player to the resume position.
    if (retryContext.startWith > 0L) onSkipTo(retryContext.startWith)
    // A zero start plays from the beginning without a seek; any positive start is sought after the
    // reopen.
    return state.override {
        // Settle a pending stall-prompt return for this selection before playing.
        settleStallPromptReturn(selection)
        // autoReopened marks this Playing as the automatic reopen above, which also armed the startup speed hold.
        PlaybackState.Playing(
            selection = selection,
            qualityOptions = auto.qualityOptions,
            selectedQualityIndex = auto.selectedQualityIndex,
            currentPlayable = auto.playable,
            playbackGeneration = gen,
            continueWatchingResolution = ContinueWatchingResolution.Completed,
            playbackSpeed = retryContext.playbackSpeed,
            aspectRatioMode = retryContext.aspectRatioMode,
            sourceRecoveryCheckpointMs = auto.sourceRecoveryCheckpointMs,
            skipLocal = retryContext.skipLocal,
            allowServerPlaylist = auto.allowServerPlaylist,
            autoReopened = true,
            autoReopenFromPositionMs = retryContext.startWith,
            // Carry the current auto-quality mode across the reopen.
            autoQuality = autoQualityMode.value == true,
            autoQualityDecided = autoQualityMode.value != null,
            userQualityPickSeq = userQualityPickCounter.value,
            autoQualityCapRank = autoQualityCapRank(),
            autoQualityEnabled = autoQualityEnabled(),
        )
    }
}
