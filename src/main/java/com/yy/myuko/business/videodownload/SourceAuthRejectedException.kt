/*
 * Carries an HTTP 401 or 403 rejection. Its message is the reason string that
 * isAuthRejectedFailure later recognizes by prefix.
 */
package com.yy.myuko.business.videodownload

/**
 * 下载源站鉴权被拒（HTTP 401/403）。
 */
class SourceAuthRejectedException(
    val httpStatus: Int,
    val detail: String,
) : Exception(failureReason(httpStatus)) {

    companion object {
        fun isAuthRejectedStatus(status: Int): Boolean = status == 401 || status == 403

        /**
         * For example, 403 gives "AUTH_REJECTED http=403".
         */
        fun failureReason(status: Int): String = "AUTH_REJECTED http=$status"

        fun isAuthRejectedFailure(reason: String?): Boolean =
            reason != null && reason.startsWith("AUTH_REJECTED http=")
    }
}
