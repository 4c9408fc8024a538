/*
 * One auto-quality move: target, reason and up flag; source defaults to Auto and skipped to an
 * empty list.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.AutoQualityReason

data class AutoQualityStep(
    val target: String,
    val reason: AutoQualityReason,
    val up: Boolean,
    val source: PlaybackQualitySelectionSource = PlaybackQualitySelectionSource.Auto,
    val skipped: List<String> = emptyList(),
)
