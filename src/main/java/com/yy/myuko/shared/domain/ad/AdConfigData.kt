package com.yy.myuko.shared.domain.ad

/**
 * 广告配置数据：总开关、平台、共用的 placementId / appKey / nonce，以及全部广告位。
 */
data class AdConfigData(
    /** 总开关：为 false 时不展示广告。 */
    val enable: Boolean,
    private val platform: String,
    /** 跨广告位共用 placementId。 */
    val placementId: String,
    /** 跨广告位共用 appKey。 */
    private val appKey: String,
    val nonce: String,
    val rewardEligible: Boolean = false,
    /** 全部广告位配置。 */
    val slots: List<AdSlotConfig> = emptyList(),
)
