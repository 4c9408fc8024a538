package com.yy.myuko.shared.domain.welfare.model

/** 任务完成结果。 */
data class TaskCompleteResult(
    val rewardType: TaskRewardType,
    val rewardAmount: Float,
    val success: Boolean,
    val message: String,
    val viewCredit: Long,
)
