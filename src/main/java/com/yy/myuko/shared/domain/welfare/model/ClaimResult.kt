package com.yy.myuko.shared.domain.welfare.model

/**
 * Task claim result.
 */
data class ClaimResult(
    val success: Boolean,
    val rewardType: RewardType,
    val rewardAmount: Int,
    val message: String,
)
