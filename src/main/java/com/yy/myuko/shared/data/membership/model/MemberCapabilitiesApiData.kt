package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.Serializable

/**
 * 会员权益的 API 数据模型。
 */
@Serializable
data class MemberCapabilitiesApiData(
    val adFree: Boolean = false,
    val maxQuality: String = "",
    val maxSpeed: List<String> = emptyList(),
    val downloadEnabled: Boolean = false,
    val dailyDownloadLimit: Int = 0,
    val maxDevices: Int = 0,
    val maxConcurrent: Int = 0,
    val canWatchVip: Boolean = false,
    val canWatchSvip: Boolean = false,
)
