/*
 * Builds the auto-quality menu entry and the fullscreen quality button text from the current
 * PlaybackState. The button shows a pending user-initiated switch as in progress, otherwise the
 * auto or selected quality, and a generic label when nothing is known.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

internal fun concreteSelectedIndex(autoItem: AutoQualityMenuItem?, selectedIndex: Int): Int {
    // Returns -1 while the auto item is selected, so no concrete option is marked; with auto
    // selected and index 2, the result is -1.
    return if (autoItem != null && autoItem.selected) -1 else selectedIndex
}

internal fun PlaybackState.getAutoQualityMenuItem(): AutoQualityMenuItem? {
    if (this !is PlaybackState.Playing) return null
    if (!autoQualityEnabled) return null
    return AutoQualityMenuItem(
        "自动",
        autoQuality
    )
}

internal fun autoQualityButtonLabel(actualDisplay: String): String {
    return "自动 · $actualDisplay"
}

internal fun PlaybackState.getFullscreenQualityLabel(): String {
    val label = when (this) {
        is PlaybackState.Playing -> {
            // Pending user-initiated quality the player is switching to, if any
            val target = (this.qualitySelectionRequest
                ?: this.qualitySwitchApplying?.request
                ?: this.queuedQualityRequest)
                ?.takeIf { !it.isSystemInitiated }
                ?.quality
            if (
                target != null &&
                target.code != this.selectedQuality.quality.code &&
                !this.isQualityLockedForUser(target)
            ) {
                "${target.display} 切换中"
            } else if (this.autoQuality) {
                autoQualityButtonLabel(this.selectedQuality.quality.display)
            } else {
                this.selectedQuality.quality.display
            }
        }
        is PlaybackState.Preparing -> this.currentQuality?.display
        is PlaybackState.Error.Source -> this.qualityOptions
            .getOrNull(this.selectedQualityIndex)
            ?.quality
            ?.display
        else -> null
    }

    // Preparing without a current quality, or an Error index outside the option list, reaches here
    // as null.
    return label ?: "清晰度"
}

internal fun PlaybackState.Playing.isQualityLockedForUser(quality: VideoQualityUi): Boolean {
    // Uses the isVipOnly result of the first listed option that is sameCodeAs the given quality;
    // if none matches, the given quality's own result.
    return qualityOptions.firstOrNull { it.quality.sameCodeAs(quality) }?.quality?.isVipOnly
        ?: quality.isVipOnly
}
