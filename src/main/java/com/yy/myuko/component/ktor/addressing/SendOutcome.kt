package com.yy.myuko.component.ktor.addressing

/** 单次发送结果。 */
sealed interface SendOutcome<out R> {
    /** 收到响应。 */
    data class Response<R>(val call: R, val statusCode: Int) : SendOutcome<R>

    /** 疑似被劫持的响应，附带取证信息。 */
    data class SuspectHijack<R>(val call: R, val evidence: HijackEvidence) : SendOutcome<R>

    /** 传输异常。 */
    data class NetworkError(val cause: Throwable) : SendOutcome<Nothing>

    /** 重试预算耗尽。 */
    data class BudgetExhausted(val cause: Throwable) : SendOutcome<Nothing>
}
