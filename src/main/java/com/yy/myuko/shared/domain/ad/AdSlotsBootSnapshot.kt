package com.yy.myuko.shared.domain.ad

/**
 * 带来源归属的整包广告坑配置快照。
 */
public data class AdSlotsBootSnapshot(
    val ownerUserId: String?,
    val savedAtEpochMs: Long,
    val slots: List<AdSlotConfig>,
)
