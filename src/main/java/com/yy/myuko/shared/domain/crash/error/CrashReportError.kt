package com.yy.myuko.shared.domain.crash.error

import com.yy.myuko.business.base.error.DomainError

/** How a crash report upload failed: the server refused it, could not be reached now, or something else. */
sealed interface CrashReportError {
    data object Rejected : CrashReportError
    data object Unavailable : CrashReportError
    data object Unknown : CrashReportError
}

/**
 * A client error the server answered (4xx but timeout and rate limit) or a payload it could not
 * take is a rejection, which drops the report; other network trouble keeps it for later.
 */
fun DomainError.toCrashReportError(): CrashReportError = when (this) {
    is DomainError.Network.Http ->
        if (code in 400..499 && code != 408 && code != 429) CrashReportError.Rejected else CrashReportError.Unavailable
    is DomainError.Network -> CrashReportError.Unavailable
    DomainError.Serialization -> CrashReportError.Rejected
    else -> CrashReportError.Unknown
}
