package com.yy.myuko.shared.domain.welfare.model

/** 阶梯任务某一步的状态。 */
enum class LadderStepStatus { Locked, Claimable, Claimed }
