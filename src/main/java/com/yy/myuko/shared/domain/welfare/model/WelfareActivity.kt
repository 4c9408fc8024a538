/*
 * Models one welfare-center activity card and derives its state from the stored fields. Expiry
 * uses a strict comparison, so the activity is still live when nowMs equals endAt. Quota counts as
 * full only when totalQuota is positive and remainingQuota has reached zero or below. Claimable
 * means not yet claimed, not full and not expired.
 */
package com.yy.myuko.shared.domain.welfare.model

/**
 * 福利中心：活动卡片领域模型。
 */
data class WelfareActivity(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String,
    val activityType: ActivityType,
    val rewardType: RewardType,
    val rewardAmount: Int,
    val totalQuota: Int,
    val remainingQuota: Int,
    val perUserLimit: Int,
    val startAt: Long,
    val endAt: Long,
    val claimed: Boolean,
    val claimCount: Int,
) {
    /** 活动是否过期（当前毫秒时间戳已超过结束时间）。 */
    fun isExpired(nowMs: Long): Boolean = endAt < nowMs

    /** 名额是否已满。totalQuota <= 0 视为不限名额。 */
    val isQuotaFull: Boolean
        get() = totalQuota > 0 && remainingQuota <= 0

    /** 是否可领取：非已领、非名额满、非过期。 */
    fun isClaimable(nowMs: Long): Boolean =
        !claimed && !isQuotaFull && !isExpired(nowMs)

    /** 是否为兑换码活动。 */
    val isPromoCodeActivity: Boolean
        get() = activityType == ActivityType.PromoCode

    /** 奖励标签文案，例如「1000金币」。 */
    val rewardLabel: String
        get() = when (rewardType) {
            // The label joins the amount to a unit suffix, so Coin with rewardAmount 1000 gives
            // 1000金币.
            RewardType.Coin -> "${rewardAmount}金币"
            // VipDays counts days, so an amount of 7 gives 7天VIP.
            RewardType.VipDays -> "${rewardAmount}天VIP"
        }
}
