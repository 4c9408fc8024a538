/*
 * Decides whether a quality switch has settled. An existing pending result is kept; otherwise "ok"
 * is returned only when Playing playback has no applying switch or pending request and its quality
 * code matches the target's, ignoring case.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

internal suspend fun acceptStallPromptResult(
    state: EpisodeState,
    pending: String?,
    target: VideoQualityUi,
    ): String? {
    // If the state is not Active or playback is not Playing, pending is returned unchanged.
    val (applying, request, currentCode) = ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.let {
        Triple(it.qualitySwitchApplying, it.qualitySelectionRequest, it.selectedQuality.quality.code)
    } ?: return pending
    return pending ?: "ok".takeIf {
        applying == null && request == null && currentCode.equals(target.code, ignoreCase = true)
    }
}
