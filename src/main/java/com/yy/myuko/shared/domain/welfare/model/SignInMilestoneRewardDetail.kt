/*
 * Describes a sign-in milestone reward with optional level, queueing and expiry details.
 */
package com.yy.myuko.shared.domain.welfare.model

data class SignInMilestoneRewardDetail(
    val day: Int,
    val reward: TaskReward,
    val levelName: String?,
    val queued: Boolean,
    val queuedBehindLevelName: String?,
    val expireTime: String?
) {
    /**
     * True only for VipHours or SvipHours rewards.
     */
    val isMembership: Boolean get() = reward.type == TaskRewardType.VipHours || reward.type == TaskRewardType.SvipHours
}
