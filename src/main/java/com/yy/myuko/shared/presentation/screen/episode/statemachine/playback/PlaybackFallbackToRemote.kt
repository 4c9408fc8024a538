/*
 * Turns a request to fall back to a remote source into either a restarted Playing state or an
 * AccessPending state. The action is ignored when its selection no longer matches the current one,
 * so a request from another selection cannot restart playback. Before starting again, it clears
 * the remembered source-rejected decision and arms a one-time startup speed hold. It seeks only
 * when the resume point is positive.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/**
 * [PlaybackAction.FallbackToRemote]：对当前集尝试就地切换到云点播远程片源（[cloudVodInPlaceFallbackOrNull]），
 * 经 [playWithKnownStart] 按续播位置起播并保持 [PlaybackState.Playing]；无可用远程片源时转入
 * [PlaybackState.AccessPending]（[ResolveCause.Retry]）。
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal suspend fun PlaybackStateMachine.fallbackToRemote(
    state: ChangeableState<PlaybackState.Playing>,
    remote: PlaybackAction.FallbackToRemote,
): ChangedState<out PlaybackState> {
    // An action whose selection differs from the snapshot's returns noChange, leaving every field
    // and the player untouched.
    if (remote.selection != state.snapshot.selection) return state.noChange()
    val snapshot = state.snapshot
    // The lookup gets the current wall clock time and a TTL override. The override is
    // AutoReopenDebug.current.ttlMs, or 60,000 ms when that is null.
    val playableRemote = cloudVodInPlaceFallbackOrNull(
        snapshot,
        nowMs = wallClockMs(),
        overrideTtlMs = AutoReopenDebug.current.ttlMs ?: 60_000L
    )
        ?: return state.override {
            // With no remote source, the state becomes AccessPending with the Retry cause and a
            // fresh remote resolve. Quality, speed and aspect ratio are kept, and a negative resume
            // position is clamped to 0.
            PlaybackState.AccessPending(
                selection = snapshot.selection,
                targetQuality = snapshot.selectedQuality.quality,
                startWith = remote.resumePositionMs.coerceAtLeast(0L),
                playbackSpeed = snapshot.playbackSpeed,
                aspectRatioMode = snapshot.aspectRatioMode,
                forceResolve = true,
                skipLocal = true,
                cause = ResolveCause.Retry,
            )
        }
    val playing = state.snapshot
    // Negative resume positions are clamped, so -500 becomes 0, which also means the later
    // onSkipTo call is skipped.
    val resumeAtMs = remote.resumePositionMs.coerceAtLeast(0L)
    PlaybackStateMachine.Logger.i(
        "event=cvod_fallback_in_place episode=${decodeRetryKey(playing.selection)} resumeAt=$resumeAtMs"
    )
    // These two side effects run before playWithKnownStart, so they are already in place for the
    // start this fallback triggers.
    forgetSourceRejectedDecision()
    onStartupSpeedHoldOnce(playing.selection.episodeName, playing.selection.episodeNum)
    // 共享起播入口，返回本次起播的代际
    val generation = playWithKnownStart(playing.selection, playableRemote, resumeAtMs)
    PlaybackStateMachine.Logger.i(
        "event=startup_speed_hold_arm reason=cvod_fallback episode=${decodeRetryKey(playing.selection)} " +
            "resumeAt=$resumeAtMs gen=$generation"
    )
    // resumeAtMs is already passed to playWithKnownStart. A positive value also seeks through
    // onSkipTo, and with 0 no seek is issued.
    if (resumeAtMs > 0L) onSkipTo(resumeAtMs)
    // The new state always forces skipLocal, marks the state as auto-reopened from resumeAtMs and
    // sets continue watching to Completed. autoQuality is true only when the mode value is true,
    // while autoQualityDecided is true whenever that value is non-null.
    return state.override {
        // playbackGeneration takes the generation returned by playWithKnownStart, so this state is
        // tied to that start.
        PlaybackState.Playing(
            selection = playing.selection,
            qualityOptions = playing.qualityOptions,
            selectedQualityIndex = playing.selectedQualityIndex,
            currentPlayable = playableRemote,
            playbackGeneration = generation,
            continueWatchingResolution = ContinueWatchingResolution.Completed,
            playbackSpeed = playing.playbackSpeed,
            aspectRatioMode = playing.aspectRatioMode,
            sourceRecoveryCheckpointMs = playing.sourceRecoveryCheckpointMs,
            allowServerPlaylist = playing.allowServerPlaylist,
            skipLocal = true,
            autoReopened = true,
            autoReopenFromPositionMs = resumeAtMs,
            autoQuality = autoQualityMode.value == true,
            autoQualityDecided = autoQualityMode.value != null,
            userQualityPickSeq = userQualityPickCounter.value,
            autoQualityCapRank = autoQualityCapRank(),
            autoQualityEnabled = autoQualityEnabled(),
        )
    }
}
