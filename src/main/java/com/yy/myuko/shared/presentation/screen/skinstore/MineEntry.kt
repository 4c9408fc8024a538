package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitCategory

/**
 * 我的 Tab 的一条权益条目：key = benefitKey。
 * @property liveCardIds 该条目下的卡 id 集。
 */
@Stable
data class MineEntry(
    val benefitKey: String,
    val name: String,
    val category: BenefitCategory?,
    val badge: BenefitBadge,
    val applySkinId: String?,
    val applyFontId: String?,
    val value: Long?,
    val unit: String?,
    /** 是否已知对应 SKU。 */
    val skuKnown: Boolean,
    val liveCardIds: Set<String>,
)
