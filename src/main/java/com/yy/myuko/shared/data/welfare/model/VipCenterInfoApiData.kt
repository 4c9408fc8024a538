/*
 * Holds a decoded VIP center response: membership status, coin balance, device and download
 * limits, and an optional tier list.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts JSON that omits any key; an
 * omitted tiers stays null.
 */
@Serializable
data class VipCenterInfoApiData(
    val currentLevelId: String = "",
    val vipName: String = "",
    val isVip: Boolean = false,
    val expireTime: String? = null,
    val coinBalance: Long = 0,
    val maxDevices: Int = 0,
    val maxConcurrent: Int = 0,
    val maxSpeed: List<String> = emptyList(),
    val downloadEnabled: Boolean = false,
    val dailyDownloadLimit: Int = 0,
    val tiers: List<VipTierApiItem>? = null
)
