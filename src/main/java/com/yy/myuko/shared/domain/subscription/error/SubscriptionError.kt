/*
 * Defines the subscription errors, each with a user-facing message, and maps a DomainError into
 * them: only Unauthorized becomes UserNotLoggedIn, every other error is wrapped as Generic through
 * toGenericError.
 */
package com.yy.myuko.shared.domain.subscription.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

sealed interface SubscriptionError {
    val message: String

    data object UserNotLoggedIn : SubscriptionError {
        override val message: String = "请先登录"
    }

    data class NetworkFailed(
        val reason: String,
    ) : SubscriptionError {
        /**
         * The reason text is embedded verbatim after a fixed prefix.
         */
        override val message: String = "请求失败：$reason"
    }

    data class Generic(
        val error: GenericError,
    ) : SubscriptionError {
        override val message: String = error.message
    }
}

/** 未登录单列，其余包装为通用错误。 */
fun DomainError.toSubscriptionError(): SubscriptionError =
    if (this == DomainError.Network.Unauthorized) SubscriptionError.UserNotLoggedIn else SubscriptionError.Generic(toGenericError())
