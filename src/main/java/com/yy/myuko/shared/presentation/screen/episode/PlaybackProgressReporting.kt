package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import kotlin.math.abs

/** A report within this much of the trial clip's end counts as the trial's end. */
private const val TRIAL_END_MARGIN_MS = 1_000L

/** A pending seek is taken as landed once the reported position is this close to its target. */
private const val SEEK_LANDED_TOLERANCE_MS = 2_000L

/**
 * Whether a progress report for [reportEpisodeKey] belongs to a trial: the trial episode now
 * playing, or the episode last reported as a trial.
 */
fun reportEpisodeIsTrial(
    state: PlaybackState,
    reportEpisodeKey: EpisodeKey,
    videoId: String,
    lastTrialEpisodeKey: EpisodeKey?,
): Boolean {
    val playingTrial = state is PlaybackState.Playing &&
        state.isTrial &&
        state.selection.toEpisodeKey(videoId) == reportEpisodeKey
    return playingTrial || lastTrialEpisodeKey == reportEpisodeKey
}

/**
 * A trial report at the end of the trial clip: its position is the clip's length, not a place in
 * the full episode, so it is not saved as history. A forced report counts within
 * [TRIAL_END_MARGIN_MS] of the end.
 */
fun trialEndProgressReport(
    canReportAsTrial: Boolean,
    force: Boolean,
    positionMs: Long,
    durationMs: Long,
): Boolean = canReportAsTrial &&
    durationMs > 0L &&
    (positionMs >= durationMs || (force && positionMs + TRIAL_END_MARGIN_MS >= durationMs))

/**
 * While continue-watching has not completed, the player's position is not yet the one the user
 * will watch from, so the report is held back. A coordinated seek still running holds it back too,
 * unless the position has already reached the seek's target.
 */
fun progressReportBlockedByResolution(
    resolution: ContinueWatchingResolution,
    force: Boolean,
    positionMs: Long,
    durationMs: Long,
    hasPendingSeek: Boolean,
    unconfirmedSeekTargetMs: Long?,
): Boolean {
    if (resolution !is ContinueWatchingResolution.Completed) return true
    if (!hasPendingSeek) return false
    return unconfirmedSeekTargetMs == null || abs(positionMs - unconfirmedSeekTargetMs) > SEEK_LANDED_TOLERANCE_MS
}
