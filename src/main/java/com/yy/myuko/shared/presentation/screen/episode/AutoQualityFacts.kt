package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.AutoQualityLevel

/**
 * 自动画质编排输入事实（快照值）。
 */
internal data class AutoQualityFacts(
    val episode: Any,
    val levels: List<AutoQualityLevel>,
    val currentCode: String,
    val autoQuality: Boolean,
    val capRank: Int,
    val switching: Boolean,
    val inFlightSource: PlaybackQualitySelectionSource?,
    val modeDecided: Boolean,
    val userPickSeq: Int,
)
