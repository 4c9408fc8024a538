package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.LadderStepStatus

/**
 * 签阶的展示层投影。
 * [valueText] 由 [ladderStepRewardText] 按奖励类型预格式化。
 */
public data class LadderStepUi(
    /** 签阶标签；[toStepUis] 生成时为空串。 */
    val label: String,
    val valueText: String,
    val status: LadderStepStatus,
    /** 是否为里程碑签阶。 */
    val milestone: Boolean,
)
