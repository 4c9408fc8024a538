/*
 * Closed set of card-redeem failures, each with a message meant for display; a when over
 * CardRedeemError can cover every case without an else branch.
 */
package com.yy.myuko.shared.data.cardredeem.error

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

sealed interface CardRedeemError {
    val msg: String

    data class CardNotFound(override val msg: String) : CardRedeemError
    data class CardFrozen(override val msg: String) : CardRedeemError
    data class CardExpired(override val msg: String) : CardRedeemError
    data class AlreadyRedeemed(override val msg: String) : CardRedeemError
    data class InvalidCardKey(override val msg: String) : CardRedeemError
    /**
     * The default message and the default five-minute duration are separate values, so overriding
     * one leaves the other unchanged.
     */
    data class RateLimitError(
        override val msg: String = "连续尝试失败次数过多，请5分钟后再试",
        val duration: Duration = 5.minutes
    ) : CardRedeemError

    /**
     * Catch-all for failures that fit none of the specific cases.
     */
    data class Unknown(override val msg: String) : CardRedeemError
}
