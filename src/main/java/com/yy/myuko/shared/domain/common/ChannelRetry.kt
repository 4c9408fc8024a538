/*
 * Retries an Either-returning suspend block while its Left error passes a caller test, waiting
 * each backoff entry in turn; the list length caps the retries.
 */
package com.yy.myuko.shared.domain.common

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import kotlinx.coroutines.delay

/** 启动预取遇到通道断开时的重试退避（毫秒）；条目数即最大重试次数。 */
val STARTUP_PREFETCH_RETRY_BACKOFF_MS: List<Long> = listOf(500L, 1_000L, 2_000L)

/** 通道断开：连接不上本地通道或连接中途断开。 */
fun GenericError.isChannelDisconnected(): Boolean = this is GenericError.Network.NoConnection

/**
 * A separate JVM name is needed because the extension above compiles to the same static signature.
 */
@JvmName("isChannelDisconnectedOf")
fun isChannelDisconnected(error: GenericError): Boolean = error.isChannelDisconnected()

/**
 * 执行 [block]；结果为 Left 且 [shouldRetry] 成立时，按 [backoffMs] 逐个等待后重试，
 * 重试前调用 [onRetry]（第几次、等待毫秒、上次错误）。重试用尽或错误不可重试时返回最后一次结果。
 */
suspend fun <E, T> retryWhileChannelDisconnected(
    shouldRetry: (E) -> Boolean,
    backoffMs: List<Long> = STARTUP_PREFETCH_RETRY_BACKOFF_MS,
    onRetry: (attempt: Int, delayMs: Long, error: E) -> Unit = { _, _, _ -> },
    block: suspend () -> Either<E, T>,
): Either<E, T> {
    var result = block()
    for ((index, delayMs) in backoffMs.withIndex()) {
        // A Right ends retrying at once; with the default list, repeated failures mean four calls
        // in all.
        val error = (result as? Either.Left)?.value ?: return result
        if (!shouldRetry(error)) return result
        onRetry(index + 1, delayMs, error)
        delay(delayMs)
        result = block()
    }
    return result
}
