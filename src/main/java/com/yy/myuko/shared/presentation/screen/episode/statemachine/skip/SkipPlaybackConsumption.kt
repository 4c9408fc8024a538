/*
 * Internal immutable snapshot of the effective skip settings and intro/outro skip flags, tied to a
 * nullable episode tag, playback generation and watch session.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

internal data class SkipPlaybackConsumption(
    val episodeTag: String?,
    val playbackGeneration: Long,
    val watchSession: Long,
    val effectiveConfiguration: SkipConfiguration,
    val hasSkippedIntro: Boolean,
    val hasSkippedOutro: Boolean,
)
