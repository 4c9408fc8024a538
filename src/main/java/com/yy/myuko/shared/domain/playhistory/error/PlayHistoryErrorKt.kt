/*
 * Maps domain errors into play history errors, and play history errors into display text.
 */
package com.yy.myuko.shared.domain.playhistory.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.toGenericError

/** [DomainError] → [PlayHistoryError]：未授权单列，其余包进 Generic（HTTP 时带状态码）。 */
fun DomainError.toPlayHistoryError(): PlayHistoryError = when (this) {
    // Unauthorized becomes UserNotLoggedIn, which ReportPlaybackProgressUseCase then maps to
    // LoginRequired.
    DomainError.Network.Unauthorized -> PlayHistoryError.UserNotLoggedIn
    is DomainError.Network.Http -> PlayHistoryError.Generic(toGenericError(), httpStatus = code)
    else -> PlayHistoryError.Generic(toGenericError())
}

/** 给 UI 的文案：网络类错误走通用加载失败文案，其余用错误自带的文案。 */
fun PlayHistoryError.toFriendlyMessage(): String = when {
    // Only a Generic wrapping a network GenericError gets the shared load-failure text; every
    // other error shows its own message.
    this is PlayHistoryError.Generic && error is GenericError.Network -> error.friendlyLoadErrorMessage()
    else -> message
}
