package com.yy.myuko.shared.domain.ad.usecase

import com.yy.myuko.shared.domain.ad.AdSlotConfig

/**
 * 单个广告位在池中的视图：位配置、已入池的 placement id、是否因 VIP 跳过、池是否可用。
 */
data class AdPoolSlotView(
    val config: AdSlotConfig,
    val pooledIds: Set<String>,
    val vipSkipped: Boolean,
    val poolUsable: Boolean,
)
