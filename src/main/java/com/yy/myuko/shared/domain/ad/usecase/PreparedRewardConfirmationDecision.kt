package com.yy.myuko.shared.domain.ad.usecase

import com.yy.myuko.shared.domain.ad.PreparedRewardConfirmation

/**
 * 奖励确认的决策结果。
 */
internal sealed interface PreparedRewardConfirmationDecision {

    /**
     * 未登录：携带不续费时应采用的决策。
     */
    data class NotLoggedIn(
        val withoutRenewal: PreparedRewardConfirmationDecision
    ) : PreparedRewardConfirmationDecision

    /**
     * 兜底分支，不携带额外信息。
     */
    data object Fallback : PreparedRewardConfirmationDecision

    /**
     * 确认信息已就绪。
     */
    data class Ready(val confirmation: PreparedRewardConfirmation) : PreparedRewardConfirmationDecision

    /**
     * 被拒绝，携带提示文案。
     */
    data class Rejected(val message: String) : PreparedRewardConfirmationDecision
}
