package com.yy.myuko.shared.domain.danmaku.error

/**
 * Error outcomes for blocked-word edits. Duplicate and EmptyInput are stateless singletons.
 * LimitReached and TooLong carry the limit value for the caller.
 */
sealed interface DanmakuBlockedWordsError {
    data object Duplicate : DanmakuBlockedWordsError

    data object EmptyInput : DanmakuBlockedWordsError

    data class LimitReached(val maxCount: Int) : DanmakuBlockedWordsError

    data class TooLong(val maxLength: Int) : DanmakuBlockedWordsError
}
