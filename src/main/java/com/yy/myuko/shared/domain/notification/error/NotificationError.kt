/*
 * Defines the notification module's error cases and maps a DomainError onto them: Unauthorized
 * becomes UserNotLoggedIn, and every other error is wrapped as Generic. It also picks the text
 * users see.
 */
package com.yy.myuko.shared.domain.notification.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError

/**
 * 消息模块错误定义
 */
sealed interface NotificationError {
    /**
     * This is the default text. toFriendlyMessage replaces it only for a Generic error that wraps
     * a network error.
     */
    val message: String

    data class Generic(val error: GenericError) : NotificationError {
        override val message: String = error.message
    }

    data class NetworkFailed(val reason: String) : NotificationError {
        /**
         * The reason is appended after a fixed prefix, so an empty reason leaves only the prefix.
         */
        override val message: String = "请求失败：$reason"
    }

    data object UserNotLoggedIn : NotificationError {
        override val message: String = "请先登录"
    }
}

/** 未登录单列，其余包装为通用错误。 */
fun DomainError.toNotificationError(): NotificationError =
    if (this == DomainError.Network.Unauthorized) NotificationError.UserNotLoggedIn else NotificationError.Generic(toGenericError())

/** 给用户看的文案：网络类通用错误用统一的加载失败文案，其余用错误自身的文案。 */
fun NotificationError.toFriendlyMessage(): String =
    if (this is NotificationError.Generic && error is GenericError.Network) error.friendlyLoadErrorMessage() else message
