/*
 * Sealed set of coin failures, each giving a message for the user, so callers can match on the
 * three cases exhaustively.
 */
package com.yy.myuko.shared.domain.coin.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 硬币领域错误模型
 */
sealed interface CoinError {
    val message: String

    data object UserNotLoggedIn : CoinError {
        override val message: String = "请先登录"
    }

    data class NetworkFailed(val reason: String) : CoinError {
        /**
         * The message is built from reason when the object is constructed.
         */
        override val message: String = "请求失败：$reason"
    }

    /**
     * The error may be null.
     */
    data class Generic(
        override val message: String,
        val error: GenericError?,
    ) : CoinError
}
