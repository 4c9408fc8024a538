/*
 * Supplies the helpers the retry logic relies on. It classifies failures as connect timeouts or
 * never-established connections by walking the cause chain. It decides idempotency from a
 * per-request attribute or from the method. It reads Retry-After only on 429 and 503 responses,
 * and it computes jittered exponential backoff.
 */
package com.yy.myuko.component.ktor

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.request.HttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.fromHttpToGmtDate
import io.ktor.util.AttributeKey
import io.ktor.util.Attributes
import io.ktor.util.date.GMTDate

import kotlin.random.Random

/**
 * A Boolean stored under this key overrides the method-based idempotency decision for that
 * request.
 */
private val HttpRequestIdempotentKey = AttributeKey<Boolean>("MyukoHttpRequestIdempotent")
private val RETRY_AFTER_STATUS_CODES = setOf(
    HttpStatusCode.TooManyRequests.value,
    HttpStatusCode.ServiceUnavailable.value,
)
private val IDEMPOTENT_METHODS = setOf(
    HttpMethod.Get,
    HttpMethod.Head,
    HttpMethod.Options,
)

/**
 * These are matched by simple class name, so exceptions with these names count without their types
 * being imported.
 */
private val CONNECT_FAILURE_CLASS_NAMES = setOf(
    "ConnectException",
    "ConnectTimeoutException",
    "UnknownHostException",
    "NoRouteToHostException",
    "UnresolvedAddressException",
)

internal fun Throwable.isConnectTimeout(): Boolean {
    var current: Throwable? = unwrapCancellationException()
    var depth = 0
    // At most 8 levels of the cause chain are checked, which also bounds a cyclic cause chain.
    while (current != null && depth < 8) {
        if (current is ConnectTimeoutException) return true
        current = current.cause
        depth++
    }
    return false
}

internal fun Throwable.isConnectionNotEstablished(): Boolean {
    var current: Throwable? = unwrapCancellationException()
    var depth = 0
    while (current != null && depth < 8) {
        if (current is ConnectTimeoutException) return true
        if (current::class.simpleName in CONNECT_FAILURE_CLASS_NAMES) return true
        current = current.cause
        depth++
    }
    return false
}

/**
 * An explicit attribute wins. Otherwise, idempotentByDefault set to true makes every method
 * idempotent; when false, only GET, HEAD and OPTIONS are.
 */
internal fun isIdempotentRequest(
    method: HttpMethod,
    attributes: Attributes,
    idempotentByDefault: Boolean,
): Boolean =
    attributes.getOrNull<Boolean>(HttpRequestIdempotentKey)
        ?: (idempotentByDefault || method in IDEMPOTENT_METHODS)

internal fun HttpRequestBuilder.isIdempotentRequest(
    idempotentByDefault: Boolean,
): Boolean = isIdempotentRequest(method, attributes, idempotentByDefault)

internal fun HttpRequest.isIdempotentRequest(
    idempotentByDefault: Boolean,
): Boolean = isIdempotentRequest(method, attributes, idempotentByDefault)

/**
 * Accepts delta-seconds or an HTTP date: "120" gives 120000, and a past date gives 0. A negative
 * number is not used as seconds and goes to date parsing instead, and blank or unparsable values
 * give null.
 */
internal fun parseRetryAfterMillis(
    retryAfterValue: String?,
    nowMs: () -> Long,
): Long? = retryAfterValue
    ?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.let { value ->
        value.toLongOrNull()?.let { seconds ->
            if (seconds < 0) {
                null
            } else {
                seconds * 1_000
            }
        } ?: runCatching {
            value.fromHttpToGmtDate().timestamp
        }.getOrNull()?.let { retryTimestamp ->
            (retryTimestamp - nowMs()).coerceAtLeast(0)
        }
    }

internal fun HttpResponse.retryAfterMillis(
    nowMs: () -> Long = { GMTDate().timestamp },
): Long? {
    // Other statuses return null even when the header is present.
    if (status.value !in RETRY_AFTER_STATUS_CODES) return null
    return parseRetryAfterMillis(headers["Retry-After"], nowMs)
}

internal fun retryBackoffDelayMs(
    attempt: Int,
    initialDelayMillis: Long,
    maxDelayMillis: Long = 5_000,
    random: Random = Random.Default,
): Long {
    // The delay is max(initial, 1000) × 2^(attempt−1), times a jitter in [0.5, 1.5), capped at
    // maxDelayMillis. For example, attempt 3 with initial 500 gives 1000 × 4 = 4000, and a jitter
    // of 1.2 gives 4800.
    val initialDelay = initialDelayMillis.coerceAtLeast(1_000)
    // Clamping to 0..20 makes attempt 0 or below act like the first attempt and keeps the shift
    // from overflowing.
    val exponent = (attempt - 1).coerceIn(0, 20)
    val baseDelay = initialDelay.toDouble() * (1L shl exponent)
    val jitterMultiplier = 0.5 + random.nextDouble()
    return (baseDelay * jitterMultiplier).toLong().coerceAtMost(maxDelayMillis).coerceAtLeast(0)
}
