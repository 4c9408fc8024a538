package com.yy.myuko.shared.data.cast.model

import kotlinx.serialization.Serializable

/** cast.entitlement 的应答。 */
@Serializable
data class CastEntitlementApiData(
    val canCast: Boolean = false,
    val unlimited: Boolean = false,
    val dailyLimit: Long = 0L,
    val usedToday: Long = 0L,
    val remainToday: Long = 0L,
    val isVip: Boolean = false,
    val vipLevelName: String = "",
    val action: String = "",
    val watchAdAvailable: Boolean = false,
    val adTaskCode: String = "",
    val adRewardMinutes: Long = 0L,
    val adDailyLimit: Int = 0,
    val remainSeconds: Long? = null,
    val serverTsMs: Long = 0L,
    val resetAtMs: Long? = null,
)

/** cast.heartbeat 的应答。 */
@Serializable
data class CastHeartbeatApiData(
    val accepted: Boolean = false,
    val reason: String = "",
    val creditedSeconds: Long = 0L,
    val sessionRealPlaySeconds: Long = 0L,
    val todayRealPlaySeconds: Long = 0L,
    val nextHeartbeatSeconds: Long = 0L,
    val serverTsMs: Long = 0L,
)
