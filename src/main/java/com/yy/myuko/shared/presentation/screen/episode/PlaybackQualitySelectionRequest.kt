package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 一次切换清晰度的请求。不是 data class：同一档位的两次请求也是不同的请求。
 */
class PlaybackQualitySelectionRequest(
    val quality: VideoQualityUi,
    val loginRetryRequest: PlaybackLoginRequest? = null,
    val source: PlaybackQualitySelectionSource = PlaybackQualitySelectionSource.Manual,
    val keepPreference: Boolean = false,
) {
    /** 非用户点档（自动清晰度控制器发起）。 */
    val isSystemInitiated: Boolean get() = source != PlaybackQualitySelectionSource.Manual

    override fun toString(): String =
        "PlaybackQualitySelectionRequest(quality=$quality, source=$source, keepPreference=$keepPreference)"
}
