package com.yy.myuko.shared.domain.ad

/**
 * Prepared reward ticket.
 */
data class PreparedRewardSession(
    val available: Boolean,
    val reason: String,
    val nonce: String,
    val signature: String,
    val placementId: String,
    val slotCode: String,
    val appSdkId: String,
    val expiresAt: Long,
    val shouldShow: Boolean,
    // 奖励次数是否已耗尽。
    val quotaExhausted: Boolean,
    // 今日剩余次数。
    val remainingToday: Int,
    val orientation: AdOrientation,
)
