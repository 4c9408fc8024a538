/*
 * Describes one ladder cell and derives its display text from its status flags and reward.
 * valueText picks a status label first and otherwise falls back to rewardAmountText, which formats
 * by reward type.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.SignInCellState
import com.yy.myuko.shared.domain.welfare.model.LadderStepStatus
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.presentation.util.formatMembershipDuration
import com.yy.myuko.shared.presentation.util.signInMembershipExactMinutes

/**
 * One cell of the sign-in ladder.
 */
data class SignInCellUi(
    val absoluteDay: Int,
    val reward: TaskReward,
    val isToday: Boolean,
    val isDone: Boolean,
    val status: LadderStepStatus,
    /** A milestone reward rather than a daily reward. */
    val isCustom: Boolean,
    val signInState: SignInCellState? = null,
    val isMakeup: Boolean = false,
    val isSelected: Boolean = false,
    val hasCoinReward: Boolean = true,
    val isPendingConfirm: Boolean = false,
) {
    val label: String
        get() = if (isToday) "今天" else "第${absoluteDay}天"

    /**
     * Amount text shown without the reward noun. Empty when no reward is known.
     */
    val rewardAmountText: String
        get() = when {
            // Checked before the type, so a cell flagged without a coin reward shows nothing, even
            // for a Coin reward.
            !hasCoinReward -> ""
            reward.type == TaskRewardType.Coin ->
                "+" + formatSignInRewardAmount(reward.amount)
            // Both membership types share one path, and a null from signInMembershipExactMinutes
            // gives an empty string.
            reward.type == TaskRewardType.VipHours || reward.type == TaskRewardType.SvipHours ->
                signInMembershipExactMinutes(reward)
                    ?.let(::formatMembershipDuration)
                    .orEmpty()
            else -> ladderStepRewardText(reward)
        }

    val valueText: String
        get() = when {
            // Checks run in order, so a pending-confirm cell shows that label even when Claimed,
            // and a locked milestone hides its amount.
            isPendingConfirm -> "待确认"
            status == LadderStepStatus.Claimed -> "已签"
            status == LadderStepStatus.Locked && isCustom -> "奖励"
            // A zero or negative amount falls through to empty text.
            reward.amount > 0f -> rewardAmountText
            else -> ""
        }
}
