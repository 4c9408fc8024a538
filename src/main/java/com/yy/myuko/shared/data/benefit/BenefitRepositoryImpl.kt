package com.yy.myuko.shared.data.benefit

import com.yy.myuko.business.base.error.DomainError
import kotlin.time.TimeSource

/**
 * Counts as a rejection: the Unauthorized error, HTTP 401, and codes 4011..4019.
 */
internal fun isAuthRejected(error: DomainError): Boolean = when (error) {
    is DomainError.Network.Unauthorized -> true
    is DomainError.Network.Http -> error.code == 401 || error.code in 4011 until 4020
    else -> false
}

/**
 * The start mark is taken when this is called. The returned function gives elapsed
 * milliseconds since then, unaffected by wall-clock changes.
 */
fun monotonicMillis(): () -> Long {
    val start = TimeSource.Monotonic.markNow()
    return { start.elapsedNow().inWholeMilliseconds }
}
