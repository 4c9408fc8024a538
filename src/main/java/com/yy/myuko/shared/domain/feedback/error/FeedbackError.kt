/*
 * Defines the feedback error set and maps domain errors into it. An unauthorized network error
 * becomes the login prompt, and every other domain error is wrapped as a generic error.
 * toFriendlyMessage then picks the text shown to users.
 */
package com.yy.myuko.shared.domain.feedback.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError

sealed interface FeedbackError {
    val message: String

    data object UserNotLoggedIn : FeedbackError {
        override val message = "请先登录"
    }

    data class NetworkFailed(val reason: String) : FeedbackError {
        override val message = "请求失败：$reason"
    }

    /**
     * The message comes from the wrapped GenericError. toFriendlyMessage swaps in the shared
     * load-failure text when that error is a network error.
     */
    data class Generic(val error: GenericError) : FeedbackError {
        override val message = error.message
    }
}

/** 未登录单列，其余包装为通用错误。 */
fun DomainError.toFeedbackError(): FeedbackError =
    if (this == DomainError.Network.Unauthorized) FeedbackError.UserNotLoggedIn else FeedbackError.Generic(toGenericError())

/** 给用户看的文案：网络类通用错误用统一的加载失败文案，其余用错误自身的文案。 */
fun FeedbackError.toFriendlyMessage(): String =
    if (this is FeedbackError.Generic && error is GenericError.Network) error.friendlyLoadErrorMessage() else message
