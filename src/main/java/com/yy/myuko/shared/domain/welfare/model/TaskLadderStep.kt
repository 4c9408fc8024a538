package com.yy.myuko.shared.domain.welfare.model

/** 阶梯栏单步：序号 + 奖励 + 是否里程碑 + 状态。 */
data class TaskLadderStep(
    val index: Int,
    val reward: TaskReward,
    val milestone: Boolean,
    val status: LadderStepStatus,
)
