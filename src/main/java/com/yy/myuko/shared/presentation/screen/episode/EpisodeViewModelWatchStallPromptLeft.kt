/*
 * Returns false only when the panel is visible, the state is Active and Playing, the screen is
 * active, it is not in picture-in-picture, no cast request or pending cast exists, and both the
 * prompt key and the quality code (case-insensitive) still match; otherwise it returns true.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/** 卡顿提示所对应的场景是否已不再成立（返回 true 表示已离开）。 */
internal fun EpisodeViewModel.hasLeftWatchStallPromptScene(
    state: EpisodeState,
    panelVisible: Boolean,
    lastStallPromptKey: String,
    lastStallPromptQuality: VideoQualityUi,
): Boolean {
    val active = state as? EpisodeState.Active
    val playing = active?.playback as? PlaybackState.Playing
    return !(panelVisible &&
        active != null &&
        playing != null &&
        active.isScreenActive &&
        !active.isInPictureInPictureMode &&
        active.castRequest == null &&
        active.pendingCastRequest == null &&
        stallPromptKey(playing) == lastStallPromptKey &&
        playing.selectedQuality.quality.code.equals(lastStallPromptQuality.code, ignoreCase = true))
}
