/*
 * Carries one quality switch with its optional login retry, resume point, pause flag, source and
 * keep-preference flag; equality is by identity, so two equal-looking requests stay distinct.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 一次切换清晰度的请求。不是 data class：同一档位的两次请求也是不同的请求。
 */
class PlaybackQualitySelectionRequest(
    val quality: VideoQualityUi,
    val loginRetryRequest: PlaybackLoginRequest? = null,
    /** 切换后从哪里接着播；null 时取播放器当前位置。 */
    val resumeAtMs: Long? = null,
    /** 切换后是否保持暂停；null 时看播放器当前是否暂停。 */
    val resumePaused: Boolean? = null,
    val source: PlaybackQualitySelectionSource = PlaybackQualitySelectionSource.Manual,
    val keepPreference: Boolean = false,
) {
    /** 非用户点档（自动清晰度控制器发起）。 */
    val isSystemInitiated: Boolean get() = source != PlaybackQualitySelectionSource.Manual

    /**
     * Leaves out the resume fields and the login request.
     */
    override fun toString(): String =
        "PlaybackQualitySelectionRequest(quality=$quality, source=$source, keepPreference=$keepPreference)"
}
