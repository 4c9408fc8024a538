package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType

/**
 * 把已确认的会员档精确分钟数覆盖回日历阶梯奖励（reward.exactMinutes）。
 *
 * 只处理会员时长档（VipHours / SvipHours）：确认值为正且与现有 exactMinutes 不同时才覆盖；
 * 其它档位原样不变。没有任何档位变化时原样返回日历。
 */
internal fun SignInCalendar.withConfirmedMilestoneMinutes(
    confirmedMinutes: Map<Int, Long>,
): SignInCalendar {
    if (confirmedMinutes.isEmpty()) return this
    var changed = false
    val milestones = milestones.map { milestone ->
        val confirmed = confirmedMinutes[milestone.day]?.takeIf { it > 0 }
        val isMembershipReward = milestone.reward.type == TaskRewardType.VipHours ||
            milestone.reward.type == TaskRewardType.SvipHours
        if (confirmed == null || !isMembershipReward || milestone.reward.exactMinutes == confirmed) {
            return@map milestone
        }
        changed = true
        milestone.copy(reward = milestone.reward.copy(exactMinutes = confirmed))
    }
    // This returns the same instance when nothing changed, so reference checks see no update.
    return if (changed) copy(milestones = milestones) else this
}
