/*
 * Models like-action failures as a closed set of cases, each with a user-facing message and an
 * uncertainty flag.
 */
package com.yy.myuko.shared.domain.episode.error

import com.yy.myuko.business.base.error.GenericError

sealed interface LikeError {
    val message: String
    /**
     * Defaults to false; only Generic and NetworkFailed can report an uncertain server outcome.
     */
    val resultUncertain: Boolean
        get() = false

    data class Generic(
        private val error: GenericError,
        override val resultUncertain: Boolean = false,
    ) : LikeError {
        override val message: String = error.message
    }

    data object UserNotLoggedIn : LikeError {
        override val message: String = "请先登录"
    }

    data class NetworkFailed(
        private val reason: String,
        override val resultUncertain: Boolean,
    ) : LikeError {
        override val message: String = "点赞请求失败：$reason"
    }
}
