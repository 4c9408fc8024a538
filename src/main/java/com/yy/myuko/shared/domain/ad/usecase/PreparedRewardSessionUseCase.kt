/*
 * Forwards the prepare, confirm and release steps of a prepared reward session to
 * PreparedRewardService. Only confirm adds logic: it turns the service's confirmation into a
 * decision.
 */
package com.yy.myuko.shared.domain.ad.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.PreparedRewardService
import com.yy.myuko.shared.domain.ad.PreparedRewardSession

/** 预加载激励会话的失败。 */
sealed interface PreparedRewardError {
    /** 当前平台或配置不支持预加载。 */
    data object Unsupported : PreparedRewardError

    /** 请求失败（网络、超时或服务端错误）。 */
    data class Technical(val cause: Throwable) : PreparedRewardError
}

/** 释放预加载签名的结果。 */
enum class PreparedReleaseOutcome {
    Released,
    Refused,
    Unknown,
}

/**
 * 已准备激励会话：领取签名（prepare）、展示前确认（confirm）、未用时释放（release）。
 */
class PreparedRewardSessionUseCase {
    suspend fun prepare(orientation: AdOrientation): Either<PreparedRewardError, PreparedRewardSession> =
        PreparedRewardService.prepare(orientation)

    /** 确认会话仍可用；未登录时给出不续期应采用的决策。 */
    internal suspend fun confirm(
        session: PreparedRewardSession,
        token: String,
    ): Either<PreparedRewardError, PreparedRewardConfirmationDecision> =
        PreparedRewardService.confirm(session, token).map { confirmation ->
            when {
                // The branches are tried in order. A confirmed answer wins even if it also carries
                // a reason, and the not_logged_in reason is checked before the fallback flag. So
                // that reason always yields NotLoggedIn wrapping Fallback, whatever the flag says.
                confirmation.confirmed -> PreparedRewardConfirmationDecision.Ready(confirmation)
                confirmation.reason == "not_logged_in" ->
                    PreparedRewardConfirmationDecision.NotLoggedIn(PreparedRewardConfirmationDecision.Fallback)
                confirmation.fallback -> PreparedRewardConfirmationDecision.Fallback
                else -> PreparedRewardConfirmationDecision.Rejected(confirmation.message)
            }
        }

    suspend fun release(session: PreparedRewardSession): PreparedReleaseOutcome =
        PreparedRewardService.release(session)
}
