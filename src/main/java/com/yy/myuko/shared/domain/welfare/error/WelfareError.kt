package com.yy.myuko.shared.domain.welfare.error

import com.yy.myuko.business.base.error.GenericError

/**
 * Every case carries a user-facing message, and the interface is sealed, so callers can match all
 * cases exhaustively.
 */
sealed interface WelfareError {
    val message: String

    data class Generic(val error: GenericError) : WelfareError {
        override val message: String = error.message
    }

    data object InvalidPromoCode : WelfareError {
        override val message: String = "兑换码无效或已过期"
    }

    data class TaskProgressError(val reason: String) : WelfareError {
        override val message: String = "任务进度不满足：$reason"
    }

    /**
     * The reason is shown as-is with no prefix, unlike TaskProgressError and NetworkFailed.
     */
    data class RewardStatusError(val reason: String) : WelfareError {
        override val message: String = reason
    }

    data class ReportShareError(val reason: String) : WelfareError {
        override val message: String = reason
    }

    /** 兑换请求网络异常或超时，兑换结果未知。 */
    data object ExchangeTimeout : WelfareError {
        override val message: String = "网络异常，请稍后查看兑换结果"
    }

    /** 网络异常导致结果未确定。 */
    data object ResultUncertain : WelfareError {
        override val message: String = "网络异常，请稍后查看结果"
    }

    data class NetworkFailed(val reason: String) : WelfareError {
        override val message: String = "请求失败：$reason"
    }
}

/** The HTTP code when the error is a server answer, else null. */
private fun WelfareError.httpCode(): Int? =
    ((this as? WelfareError.Generic)?.error as? GenericError.Network.Http)?.code

/** A 404: the server has no such feature (or it is switched off). */
fun WelfareError.isFeatureNotFound(): Boolean = httpCode() == 404

@JvmName("isFeatureNotFoundOf")
fun isFeatureNotFound(error: WelfareError): Boolean = error.isFeatureNotFound()

/**
 * Codes after which a write may or may not have happened: a timeout, a throttle or a server-side
 * failure.
 */
fun isWriteResultUncertainHttpStatus(code: Int): Boolean = code == 408 || code == 429 || code >= 500

/**
 * The server answered and refused, so the write did not happen: a business error, or an HTTP
 * answer whose code leaves no doubt.
 */
fun WelfareError.isDefiniteServerRejection(): Boolean = when (this) {
    is WelfareError.Generic -> httpCode()?.let { !isWriteResultUncertainHttpStatus(it) } ?: false
    WelfareError.InvalidPromoCode,
    is WelfareError.TaskProgressError,
    is WelfareError.RewardStatusError,
    is WelfareError.ReportShareError -> true
    WelfareError.ExchangeTimeout,
    WelfareError.ResultUncertain,
    is WelfareError.NetworkFailed -> false
}

@JvmName("isDefiniteServerRejectionOf")
fun isDefiniteServerRejection(error: WelfareError): Boolean = error.isDefiniteServerRejection()

/** The text a user sees for the error. */
fun WelfareError.toFriendlyMessage(): String = message

/** No answer came from the server (no connection, timeout), so the request may or may not have arrived. */
fun WelfareError.isNoServerAnswer(): Boolean = when (this) {
    is WelfareError.NetworkFailed -> true
    is WelfareError.Generic -> error is GenericError.Network && error !is GenericError.Network.Http &&
        error != GenericError.Network.Unauthorized
    else -> false
}
