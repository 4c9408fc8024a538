package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.shared.domain.benefit.BenefitBadge

/**
 * Data for a single danmaku skin option.
 */
data class DanmakuSkinOption(
    val id: String,
    val name: String,
    val previewUrl: String,
    val owned: Boolean,
    val badge: BenefitBadge?,
    val benefitKey: String,
    val expireAtMs: Long?,
    val expireText: String?,
    val isEffect: Boolean,
    val effect: String?,
    val memberLevelIds: List<String>,
)
