package com.yy.myuko.shared.domain.welfare.model

/** 单步奖励：类型 + 金额，可附精确分钟数（exactMinutes，可空）。 */
data class TaskReward(
    val type: TaskRewardType,
    val amount: Float,
    val exactMinutes: Long? = null,
)
