/*
 * Converts the flattened welfare API payloads into their domain models: the activity hub, single
 * activities, claim results, invite info and invite-code binding results. Each conversion copies
 * fields one to one. The only lookups turn raw activity and reward type values into ActivityType
 * and RewardType through their fromValue functions. The hub conversion runs every activity through
 * the item conversion in list order and keeps totalActivities exactly as sent rather than counting
 * the list. Every conversion is annotated to silence deprecation warnings from what it references.
 */
package com.yy.myuko.shared.data.welfare.mapper

import com.yy.myuko.shared.data.welfare.model.BindInviteCodeResponseApiData
import com.yy.myuko.shared.data.welfare.model.ClaimActivityResponseApiData
import com.yy.myuko.shared.data.welfare.model.InviteInfoApiData
import com.yy.myuko.shared.data.welfare.model.WelfareActivityApiItem
import com.yy.myuko.shared.data.welfare.model.WelfareHubApiData
import com.yy.myuko.shared.domain.welfare.model.ActivityType
import com.yy.myuko.shared.domain.welfare.model.BindInviteCodeResult
import com.yy.myuko.shared.domain.welfare.model.ClaimResult
import com.yy.myuko.shared.domain.welfare.model.InviteInfo
import com.yy.myuko.shared.domain.welfare.model.RewardType
import com.yy.myuko.shared.domain.welfare.model.WelfareActivity
import com.yy.myuko.shared.domain.welfare.model.WelfareHub

/**
 * 打平数据 → domain 的转换。
 */

@Suppress("DEPRECATION")
fun WelfareHubApiData.toDomain(): WelfareHub =
    WelfareHub(
        activities = activities.map { it.toDomain() },
        totalActivities = totalActivities,
    )

/**
 * Only activityType and rewardType are looked up; quotas, limits, timestamps and claim state pass
 * through unchanged.
 */
@Suppress("DEPRECATION")
fun WelfareActivityApiItem.toDomain(): WelfareActivity =
    WelfareActivity(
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
        claimCount = claimCount,
    )

/**
 * Success flag, amount and message are copied as sent, so a failed claim can still carry a reward
 * type and amount.
 */
@Suppress("DEPRECATION")
fun ClaimActivityResponseApiData.toDomain(): ClaimResult =
    ClaimResult(
        success = success,
        rewardType = RewardType.fromValue(rewardType),
        rewardAmount = rewardAmount,
        message = message,
    )

/**
 * Inviter and invitee reward types are resolved independently, so each side can hold a different
 * RewardType and amount.
 */
@Suppress("DEPRECATION")
fun InviteInfoApiData.toDomain(): InviteInfo =
    InviteInfo(
        activityTitle = activityTitle,
        activitySubtitle = activitySubtitle,
        myInviteCode = myInviteCode,
        myReferrer = myReferrer,
        totalInvited = totalInvited,
        hasBoundInviteCode = hasBoundInviteCode,
        hasInviteActivity = hasInviteActivity,
        inviterRewardType = RewardType.fromValue(inviterRewardType),
        inviterRewardAmount = inviterRewardAmount,
        inviteeRewardType = RewardType.fromValue(inviteeRewardType),
        inviteeRewardAmount = inviteeRewardAmount,
    )

/**
 * The server's success flag and message pass straight through; no outcome is inferred from them
 * here.
 */
@Suppress("DEPRECATION")
fun BindInviteCodeResponseApiData.toDomain(): BindInviteCodeResult =
    BindInviteCodeResult(
        success = success,
        message = message,
    )
