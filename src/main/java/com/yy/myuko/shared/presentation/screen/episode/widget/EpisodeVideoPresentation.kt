/*
 * Describes how the episode video is shown; requestedScreenMode defaults to screenMode unless
 * passed separately.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import com.yy.myuko.shared.presentation.screen.episode.ScreenMode

internal data class EpisodeVideoPresentation(
    val screenMode: ScreenMode,
    val isInPictureInPictureMode: Boolean,
    val requestedScreenMode: ScreenMode = screenMode,
)
