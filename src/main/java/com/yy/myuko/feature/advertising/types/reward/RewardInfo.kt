package com.yy.myuko.feature.advertising.types.reward

/** 激励视频奖励信息。 */
@ConsistentCopyVisibility
data class RewardInfo internal constructor(
    val isRewarded: Boolean,
    val userId: String?,
    val transId: String?,
    val thirdTransId: String?,
)
