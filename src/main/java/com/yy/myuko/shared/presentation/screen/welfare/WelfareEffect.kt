package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.presentation.widget.RewardOverlayItem

/** One-off effects of the welfare page: toasts, reward overlays and navigation. */
sealed interface WelfareEffect {
    data class ShowMessage(val message: String) : WelfareEffect

    /** A server's own refusal text, shown as it came. */
    data class ShowServerReason(val reason: String) : WelfareEffect

    data class TaskCompleteSuccess(val message: String) : WelfareEffect

    data class ReportShareSuccess(val message: String) : WelfareEffect

    data class ShowReward(val reward: RewardOverlayItem) : WelfareEffect

    /** A check-in went through; [reward] is null when no overlay goes with it. */
    data class SignInSuccess(
        val rewardAmount: Long,
        val newSignDays: Int,
        val reward: RewardOverlayItem? = null,
    ) : WelfareEffect

    data object NavigateToHome : WelfareEffect

    data object NavigateToGoldCoinDetail : WelfareEffect

    data object NavigateToMall : WelfareEffect

    data object NavigateToRegister : WelfareEffect
}
