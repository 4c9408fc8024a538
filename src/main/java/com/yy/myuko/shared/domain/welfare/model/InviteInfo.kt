/*
 * Holds a user's invite activity state and formats reward labels for both sides of an invite. The
 * raw reward types and amounts stay private, so callers read rewards only through the two labels.
 */
package com.yy.myuko.shared.domain.welfare.model

data class InviteInfo(
    val activityTitle: String,
    val activitySubtitle: String,
    val myInviteCode: String,
    private val myReferrer: String,
    val totalInvited: Int,
    val hasBoundInviteCode: Boolean,
    private val hasInviteActivity: Boolean,
    private val inviterRewardType: RewardType,
    private val inviterRewardAmount: Int,
    private val inviteeRewardType: RewardType,
    private val inviteeRewardAmount: Int
) {
    /**
     * Picks the unit by reward type: Coin with 50 gives "50金币", VipDays with 7 gives "7天VIP".
     */
    val inviteeRewardLabel: String
        get() = when (inviteeRewardType) {
            RewardType.Coin -> "${inviteeRewardAmount}金币"
            RewardType.VipDays -> "${inviteeRewardAmount}天VIP"
        }

    /**
     * Same formatting as the invitee label, applied to the inviter's reward.
     */
    val inviterRewardLabel: String
        get() = when (inviterRewardType) {
            RewardType.Coin -> "${inviterRewardAmount}金币"
            RewardType.VipDays -> "${inviterRewardAmount}天VIP"
        }
}
