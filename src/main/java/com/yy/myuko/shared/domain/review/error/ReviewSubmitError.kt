/*
 * Defines the errors of submitting a review and maps generic errors onto them.
 */
package com.yy.myuko.shared.domain.review.error

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage

/** 发表影评的错误。 */
sealed interface ReviewSubmitError {
    data object MissingRating : ReviewSubmitError

    data class ContentTooLong(val maxLength: Int) : ReviewSubmitError

    data object AuthenticationRequired : ReviewSubmitError

    data class Failed(val message: String) : ReviewSubmitError
}

/** 登录失效单列；其余按失败处理，网络类用统一的加载失败文案。 */
fun GenericError.toReviewSubmitError(): ReviewSubmitError = when (this) {
    // Unauthorized is matched before the Network branch, so it never becomes Failed. Other network
    // errors get the shared load-failure text, and everything else keeps its own message.
    GenericError.Network.Unauthorized -> ReviewSubmitError.AuthenticationRequired
    is GenericError.Network -> ReviewSubmitError.Failed(friendlyLoadErrorMessage())
    else -> ReviewSubmitError.Failed(message)
}
