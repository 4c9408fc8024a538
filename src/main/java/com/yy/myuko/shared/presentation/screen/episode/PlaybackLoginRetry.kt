/*
 * Lists the retryable actions: starting playback, trial playback, or selecting a given quality,
 * which also carries a keepPreference flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

sealed interface PlaybackLoginRetry {
    data object StartPlayback : PlaybackLoginRetry
    data object TrialPlayback : PlaybackLoginRetry
    data class SelectQuality(
        val quality: VideoQualityUi,
        val keepPreference: Boolean,
    ) : PlaybackLoginRetry
}
