package com.yy.myuko.shared.domain.notification.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 消息模块错误定义
 */
sealed interface NotificationError {
    /**
     * Every case supplies user-facing text, so callers can show any error without matching on its
     * type.
     */
    val message: String

    data class Generic(val error: GenericError) : NotificationError {
        override val message: String = error.message
    }

    data class NetworkFailed(val reason: String) : NotificationError {
        override val message: String = "请求失败：$reason"
    }

    data object UserNotLoggedIn : NotificationError {
        override val message: String = "请先登录"
    }
}
