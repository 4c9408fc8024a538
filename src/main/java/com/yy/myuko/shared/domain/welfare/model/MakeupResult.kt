/*
 * Outcome of a makeup sign-in, with reward, new sign-day count and optional milestone.
 */
package com.yy.myuko.shared.domain.welfare.model

data class MakeupResult(
    val success: Boolean,
    val message: String,
    val rewardAmount: Long,
    val newSignDays: Int,
    val milestoneReward: SignInMilestoneRewardDetail?
)
