package com.yy.myuko.shared.domain.ad

/** 解析出的 reward_status，code 已映射成内部枚举。 */
data class RewardStatus(
    val code: RewardStatusCode,
    val retry: Boolean,
    val amount: Long,
    val rewardType: String,
    val message: String,
)
