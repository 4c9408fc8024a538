/*
 * Carries the decoded sign-in reply: whether it succeeded, the reward amount and the new sign-day
 * count.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

/**
 * A missing message decodes as empty, and doubleCoin and milestoneReward use their own serializers
 * and default to null.
 */
@Serializable
data class SignInResponseApiData(
  val success: Boolean,
  val message: String = "",
  val rewardAmount: Long,
  val newSignDays: Int,
  @Serializable(with = LenientDoubleCoinSerializer::class)
  val doubleCoin: DoubleCoinApiValue? = null,
  @Serializable(with = LenientSignInMilestoneRewardSerializer::class)
  val milestoneReward: SignInMilestoneRewardApiData? = null,
)
