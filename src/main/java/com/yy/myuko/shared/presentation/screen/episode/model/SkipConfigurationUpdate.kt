package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint

sealed interface SkipConfigurationUpdate {
    data class Locate(
        val point: SkipConfigurationPoint,
        val positionSeconds: Int,
        val durationSeconds: Int,
    ) : SkipConfigurationUpdate

    data class Enabled(
        val isEnabled: Boolean,
    ) : SkipConfigurationUpdate

    data class IntroRange(
        val startSeconds: Int,
        val endSeconds: Int,
        val durationSeconds: Int?,
    ) : SkipConfigurationUpdate

    /**
     * Outro bounds are given as seconds before the end, while IntroRange gives seconds from the
     * start.
     */
    data class OutroRange(
        val startSecondsBeforeEnd: Int,
        val endSecondsBeforeEnd: Int,
        val durationSeconds: Int?,
    ) : SkipConfigurationUpdate
}
