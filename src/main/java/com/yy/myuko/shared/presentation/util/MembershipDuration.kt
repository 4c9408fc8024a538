package com.yy.myuko.shared.presentation.util

import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import kotlin.math.roundToLong

/**
 * The exact minutes of a membership reward: the confirmed [TaskReward.exactMinutes], else the
 * hours converted; null for other reward types or when no positive count results.
 */
fun signInMembershipExactMinutes(reward: TaskReward): Long? {
    if (reward.type != TaskRewardType.VipHours && reward.type != TaskRewardType.SvipHours) return null
    return (reward.exactMinutes ?: (reward.amount * 60f).roundToLong()).takeIf { it > 0L }
}

/** The minutes a membership reward grants; 0 when none can be derived. */
fun membershipRewardMinutes(reward: TaskReward): Long = signInMembershipExactMinutes(reward) ?: 0L

/** A short duration for a cell: "+2天", "+3小时" or "+30分钟", by the largest whole unit. */
fun formatMembershipDuration(minutes: Long): String = when {
    minutes >= MINUTES_PER_DAY && minutes % MINUTES_PER_DAY == 0L -> "+${minutes / MINUTES_PER_DAY}天"
    minutes >= 60L && minutes % 60L == 0L -> "+${minutes / 60L}小时"
    else -> "+${minutes}分钟"
}

/** Every non-zero unit of a duration: 1500 minutes give "1天1小时". */
fun formatExactMembershipDuration(minutes: Long): String {
    val days = minutes / MINUTES_PER_DAY
    val hours = minutes % MINUTES_PER_DAY / 60L
    val rest = minutes % 60L
    val text = buildString {
        if (days > 0) append("${days}天")
        if (hours > 0) append("${hours}小时")
        if (rest > 0) append("${rest}分钟")
    }
    return text.ifEmpty { "0分钟" }
}

private const val MINUTES_PER_DAY = 24L * 60L
