/*
 * Describes one quality tier by code and label, plus VIP and level requirements. display is
 * rebuilt from code and label on each read. sameCodeAs matches codes ignoring case and ignores
 * labels, so "1080p" matches "1080P".
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.domain.playback.model.formatQualityDisplay

data class VideoQualityUi(
    val code: String,
    val label: String = code,
    val isVipOnly: Boolean = false,
    val requiredLevelId: String? = null,
) {
    val display: String
        get() = formatQualityDisplay(code, label)

    fun sameCodeAs(other: VideoQualityUi): Boolean = code.equals(other.code, ignoreCase = true)

    /**
     * The presets are private and unused within this class.
     */
    companion object {
        private val P360 = VideoQualityUi(code = "360P", label = "流畅")
        private val P480 = VideoQualityUi(code = "480P", label = "高清")
        private val P720 = VideoQualityUi(code = "720P", label = "准高清")
        private val P1080 = VideoQualityUi(code = "1080P", label = "超清")
        private val P1440 = VideoQualityUi(code = "1440P", label = "2K")
        private val Uhd4K = VideoQualityUi(code = "2160P", label = "4K")
    }
}
