/*
 * Decides whether the retry plugin may retry a request after an exception. Bodies that cannot be
 * re-sent are never retried, and neither are offline, open-circuit or send-count errors.
 * Idempotent requests retry on any non-timeout error except cancellation. Non-idempotent ones
 * retry only when the connection was never established. Every remaining timeout case follows
 * retryConnectTimeoutsByDefault.
 */
package com.yy.myuko.component.ktor

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.SendCountExceedException
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.content.OutgoingContent

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * Only byte-array and empty bodies count as replayable, and wrappers defer to their delegate;
 * every other content type returns false.
 */
internal fun OutgoingContent.isReplayable(): Boolean = when (this) {
    is OutgoingContent.ByteArrayContent,
    is OutgoingContent.NoContent,
        -> {
        true
    }

    is OutgoingContent.ContentWrapper -> {
        delegate().isReplayable()
    }

    else -> {
        false
    }
}

private fun Throwable.isTimeoutException(): Boolean {
    // Unwrapping first lets a timeout that arrives as the cause of a cancellation still be
    // recognised.
    val unwrapped = unwrapCancellationException()
    return unwrapped is HttpRequestTimeoutException ||
        unwrapped is ConnectTimeoutException ||
        unwrapped is SocketTimeoutException
}

internal fun HttpRequestRetryConfig.retryOnExceptionReplayable(
    retryConnectTimeoutsByDefault: Boolean,
    idempotentByDefault: Boolean,
) = retryOnExceptionIf { request, cause ->
    val outgoingContent = request.body as? OutgoingContent
    // A request without an OutgoingContent body skips this check.
    if (outgoingContent != null && !outgoingContent.isReplayable()) return@retryOnExceptionIf false
    if (cause is OfflineRequestException) return@retryOnExceptionIf false
    if (cause is CircuitOpenException) return@retryOnExceptionIf false
    if (cause is SendCountExceedException) return@retryOnExceptionIf false

    if (!request.isIdempotentRequest(idempotentByDefault)) {
        // Non-idempotent requests are only retried when the connection was never established.
        if (!cause.isConnectTimeout()) {
            // For example, an unknown-host failure retries, while a read failure after connecting
            // does not.
            return@retryOnExceptionIf cause.isConnectionNotEstablished()
        }
    } else if (!cause.isTimeoutException()) {
        return@retryOnExceptionIf cause !is CancellationException
    }

    // Reached only for a connect timeout on a non-idempotent request, or for any timeout on an
    // idempotent one.
    retryConnectTimeoutsByDefault
}
