package com.yy.myuko.shared.domain.welfare.model

/** 阶梯栏：当前进度 + 总数 + 各步。 */
data class TaskLadder(
    val current: Int,
    val total: Int,
    val steps: List<TaskLadderStep>,
)
