/*
 * Groups one playback attempt's diagnostic context with its attempt id, optional playback key,
 * startup stage and whether that attempt is still active, as one immutable value.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.model.PlaybackStartupStage

data class PlaybackDiagnosticSnapshot(
    val context: PlaybackDiagnosticContext,
    val isPlaybackAttemptActive: Boolean,
    val attemptId: Long,
    val playbackKey: String?,
    val stage: PlaybackStartupStage,
)
