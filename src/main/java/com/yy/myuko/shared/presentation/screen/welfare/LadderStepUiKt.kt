/*
 * Converts a task ladder into display steps. toStepUis maps each step to a LadderStepUi with an
 * empty label and copies status and milestone. It takes the value text from ladderStepRewardText,
 * which picks a suffix by reward type and formats the amount.
 */
@file:JvmName("LadderStepUiKt")

package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.TaskLadder
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import kotlin.math.roundToInt

/** 整数值去掉小数部分（5.0→"5"），否则原样输出。 */
private fun formatLadderAmount(value: Float): String = if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()

/**
 * 签阶奖励的展示文案。
 */
public fun ladderStepRewardText(reward: TaskReward): String =
    when (reward.type) {
        // 小时数换算为分钟显示
        TaskRewardType.VipHours, TaskRewardType.SvipHours -> "+${(reward.amount * 60f).roundToInt()}分钟"
        // Counts go through formatLadderAmount, so 5.0 shows as "+5金币" and 2.5 as "+2.5金币".
        TaskRewardType.Coin -> "+${formatLadderAmount(reward.amount)}金币"
        TaskRewardType.FreeView -> "+${formatLadderAmount(reward.amount)}次"
        TaskRewardType.DownloadUnlock -> "+${formatLadderAmount(reward.amount)}次下载"
        TaskRewardType.CastingMinutes -> "+${formatLadderAmount(reward.amount)}分钟投屏"
        // Unknown rewards give an empty value text.
        TaskRewardType.Unknown -> ""
    }

/** [TaskLadder] → 展示签阶（valueText 经 [ladderStepRewardText]，label 为空串）。 */
public fun TaskLadder.toStepUis(): List<LadderStepUi> =
    steps.map { step ->
        LadderStepUi(
            label = "",
            valueText = ladderStepRewardText(step.reward),
            status = step.status,
            milestone = step.milestone,
        )
    }
