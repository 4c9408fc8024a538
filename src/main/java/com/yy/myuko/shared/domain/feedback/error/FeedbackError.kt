package com.yy.myuko.shared.domain.feedback.error

import com.yy.myuko.business.base.error.GenericError

/**
 * Each case carries its own user-facing message. NetworkFailed appends the raw reason after a
 * fixed prefix.
 */
sealed interface FeedbackError {
    val message: String

    data object UserNotLoggedIn : FeedbackError {
        override val message = "请先登录"
    }

    data class NetworkFailed(val reason: String) : FeedbackError {
        override val message = "请求失败：$reason"
    }

    data class Generic(val error: GenericError) : FeedbackError {
        override val message = error.message
    }
}
