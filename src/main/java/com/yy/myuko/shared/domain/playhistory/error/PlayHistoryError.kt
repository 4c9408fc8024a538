/*
 * Models play-history failures as a sealed hierarchy, each with a user-facing message; only
 * Generic can supply an HTTP status or retry delay.
 */
package com.yy.myuko.shared.domain.playhistory.error

import com.yy.myuko.business.base.error.GenericError

sealed class PlayHistoryError(val message: String) {
    open val httpStatus: Int? get() = null
    open val retryAfterMs: Long? get() = null

    data object UserNotLoggedIn : PlayHistoryError("需要登录才能同步历史记录")
    data class LoadFailed(val reason: String) : PlayHistoryError("获取播放历史失败：$reason")
    data class SaveFailed(val reason: String) : PlayHistoryError("保存播放历史失败：$reason")
    data class SyncFailed(val reason: String) : PlayHistoryError("同步历史到云端失败：$reason")
    /**
     * Reuses the wrapped error's message; status and retry delay default to null, like the base
     * getters.
     */
    data class Generic(
        val error: GenericError,
        override val httpStatus: Int? = null,
        override val retryAfterMs: Long? = null
    ) : PlayHistoryError(error.message)
}
