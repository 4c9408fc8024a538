package com.yy.myuko.shared.presentation.screen.welfare.hub

import com.yy.myuko.shared.domain.welfare.model.ActivityType
import com.yy.myuko.shared.domain.welfare.model.RewardType
import com.yy.myuko.shared.domain.welfare.model.WelfareActivity
import kotlinx.serialization.Serializable

@Serializable
data class WelfareActivitySnap(
    private val id: String,
    private val title: String,
    private val subtitle: String,
    private val coverUrl: String,
    private val activityType: Int,
    private val rewardType: Int,
    private val rewardAmount: Int,
    private val totalQuota: Int,
    private val remainingQuota: Int,
    private val perUserLimit: Int,
    private val startAt: Long,
    private val endAt: Long,
    private val claimed: Boolean,
    private val claimCount: Int
) {
    /**
     * Only the two enum fields are converted. What an Int with no matching entry becomes depends
     * on the fromValue lookups.
     */
    fun toDomain(): WelfareActivity {
        return WelfareActivity(
            id = id,
            title = title,
            subtitle = subtitle,
            coverUrl = coverUrl,
            activityType = ActivityType.fromValue(activityType),
            rewardType = RewardType.fromValue(rewardType),
            rewardAmount = rewardAmount,
            totalQuota = totalQuota,
            remainingQuota = remainingQuota,
            perUserLimit = perUserLimit,
            startAt = startAt,
            endAt = endAt,
            claimed = claimed,
            claimCount = claimCount
        )
    }

    companion object {
        fun of(activity: WelfareActivity): WelfareActivitySnap {
            return WelfareActivitySnap(
                id = activity.id,
                title = activity.title,
                subtitle = activity.subtitle,
                coverUrl = activity.coverUrl,
                activityType = activity.activityType.value,
                rewardType = activity.rewardType.value,
                rewardAmount = activity.rewardAmount,
                totalQuota = activity.totalQuota,
                remainingQuota = activity.remainingQuota,
                perUserLimit = activity.perUserLimit,
                startAt = activity.startAt,
                endAt = activity.endAt,
                claimed = activity.claimed,
                claimCount = activity.claimCount
            )
        }
    }
}
