/*
 * Picks the membership level that the watch-ad task rewards, and builds an ad reward from that
 * task's amount and claim status. It returns null when the task, its amount or a matching level is
 * missing.
 */
@file:JvmName("ExchangeAdRewardKt")

package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask

internal fun resolveExchangeAdReward(
    tasks: List<WelfareTask>,
    paidLevels: List<MembershipLevel>,
): ExchangeAdReward? {
    val adTask = tasks.firstOrNull { task ->
        task.taskType == TaskType.WatchAd &&
            task.taskCode != null &&
            task.taskCode == AdTaskCode.WatchAdGetVip
    } ?: return null
    // A zero or negative reward amount counts as having no offer.
    if (adTask.rewardAmount <= 0f) return null

    // Enabled paid levels only, with the lowest level code first.
    val sortedPaidLevels = paidLevels
        .filter { level -> level.enabled && level.levelCode > 0 }
        .sortedBy(MembershipLevel::levelCode)
    val target = when (adTask.rewardType) {
        TaskRewardType.VipHours -> sortedPaidLevels.firstOrNull()
        // An SVIP reward goes to the lowest level whose normalized code is 102 or higher. For
        // example, code 12 maps to 102 and matches, while code 5 maps to 101 and is skipped.
        TaskRewardType.SvipHours -> sortedPaidLevels.firstOrNull { level ->
            normalizeMembershipLevelCode(level.levelCode) >= 102
        }

        else -> null
    } ?: return null

    return ExchangeAdReward(
        targetLevelId = target.levelId,
        rewardHours = adTask.rewardAmount,
        canClaimToday = adTask.canComplete,
    )
}

/**
 * Codes of 100 and up are kept as they are. Codes 10 to 99 map to 102, and codes 1 to 9 map to
 * 101.
 */
private fun normalizeMembershipLevelCode(levelCode: Int): Int = when {
    levelCode >= 100 -> levelCode
    levelCode >= 10 -> 102
    levelCode >= 1 -> 101
    else -> 0
}
