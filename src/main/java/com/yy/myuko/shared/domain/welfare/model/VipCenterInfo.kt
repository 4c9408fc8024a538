package com.yy.myuko.shared.domain.welfare.model

/** VIP 中心信息（含档位目录）。 */
data class VipCenterInfo(
    val currentLevelId: String,
    val vipName: String,
    val isVip: Boolean,
    val expireTime: String?,
    val coinBalance: Long,
    val maxDevices: Int,
    val maxConcurrent: Int,
    val maxSpeed: List<String>,
    val downloadEnabled: Boolean,
    val dailyDownloadLimit: Int,
    val tiers: List<com.yy.myuko.shared.domain.welfare.model.VipTier>,
)
