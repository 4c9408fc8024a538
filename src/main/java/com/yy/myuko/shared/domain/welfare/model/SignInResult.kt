/*
 * Reports a sign-in outcome, with nullable double-coin amount and milestone reward detail.
 */
package com.yy.myuko.shared.domain.welfare.model

data class SignInResult(
    val success: Boolean,
    val message: String,
    val rewardAmount: Long,
    val newSignDays: Int,
    val doubleCoin: Long?,
    val milestoneReward: SignInMilestoneRewardDetail?
)
