/*
 * Turns Media3 load IOExceptions into GarlenexLoadFailure records and converts those into the
 * player's error types. toGarlenexLoadFailure walks the cause chain once, through a cycle-proof
 * sequence, to find the HTTP response error. It then fills in status, cause class, resource kind,
 * URL, timings and request ids. The two converters only copy fields across, and newClientRequestId
 * supplies ids that callers pass in.
 */
@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.random.Random
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * 生成 16 位十六进制（左补 0）的客户端 request id。
 */
internal fun newClientRequestId(): String = Random.nextLong().toULong().toString(16).padStart(16, '0')

/** Walk throwable cause chain with identity-based dedup so a (rare) cyclical chain doesn't spin. */
private fun causeChainSafe(e: Throwable): Sequence<Throwable> = sequence {
    // Identity-based rather than equals-based, so only revisiting the very same instance stops the
    // walk.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var cause: Throwable? = e
    while (cause != null && seen.add(cause)) {
        yield(cause)
        cause = cause.cause
    }
}

/** 把 [GarlenexLoadFailure] 转成 [PlayerErrorDetails]。 */
internal fun GarlenexLoadFailure.toPlayerErrorDetails(): PlayerErrorDetails =
    PlayerErrorDetails(
        httpStatusCode = httpStatusCode,
        errorCauseClass = errorCauseClass,
        failedResourceKind = resourceKind,
        failedResourceUrl = resourceUrl,
        requestAttempt = requestAttempt,
        requestDurationMs = requestDurationMs,
        requestTtfbMs = requestTtfbMs,
        requestBytesLoaded = requestBytesLoaded,
        cdnRequestId = cdnRequestId,
        clientRequestId = clientRequestId,
    )

/** 把 [GarlenexLoadFailure] 转成 [PlayerLoadFailure]，缺省 attempt 为 1。 */
internal fun GarlenexLoadFailure.toPlayerLoadFailure(): PlayerLoadFailure =
    PlayerLoadFailure(
        httpStatusCode = httpStatusCode,
        resourceKind = resourceKind,
        resourceUrl = resourceUrl,
        requestAttempt = requestAttempt ?: 1,
    )

/**
 * 把 IOException 转成 [GarlenexLoadFailure]：从 cause 链中找 InvalidResponseCodeException 取 HTTP 状态码，
 * 并带上 resource URL、时长/字节与请求 id。
 */
internal fun IOException.toGarlenexLoadFailure(
    sessionId: Long,
    uri: Uri?,
    requestDurationMs: Long?,
    requestTtfbMs: Long?,
    requestBytesLoaded: Long?,
    headerFields: Map<String, List<String>>?,
    clientRequestId: String?,
): GarlenexLoadFailure {
    // Only the first, outermost InvalidResponseCodeException counts; without one, both status and
    // its header fields are unavailable.
    val invalidCode = causeChainSafe(this).filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
    // Codes outside 100..599 become null, so 0 or 1000 are dropped.
    val httpStatus = invalidCode?.responseCode?.takeIf { it in 100..599 }
    // The class of the HTTP exception when one was found, otherwise of the top-level IOException,
    // never of a deeper cause.
    val causeClass = (invalidCode ?: this).javaClass.name
    val resourceKind = classifyPlayerFailedResourceKind(uri?.path)
    val resourceUrl = uri?.toDiagnosticResourceUrl()
    // Negative duration or byte counts become null while ttfb passes through unchanged;
    // requestAttempt is left null here, which toPlayerLoadFailure later reads as 1.
    return GarlenexLoadFailure(
        sessionId = sessionId,
        httpStatusCode = httpStatus,
        errorCauseClass = causeClass,
        resourceKind = resourceKind,
        resourceUrl = resourceUrl,
        requestDurationMs = requestDurationMs?.takeIf { it >= 0 },
        requestTtfbMs = requestTtfbMs,
        requestBytesLoaded = requestBytesLoaded?.takeIf { it >= 0 },
        // Prefer the CDN request id from Media3's own response headers; otherwise fall back to
        // the header fields the caller supplied. Null = upstream didn't emit it.
        cdnRequestId = (invalidCode?.headerFields ?: headerFields)?.diagnosticCdnRequestId(),
        clientRequestId = clientRequestId,
    )
}

/** Scheme, host and path of the URI; the query (signatures, tokens) is left out. */
internal fun Uri.toDiagnosticResourceUrl(): String =
    buildString {
        scheme?.let { append(it).append("://") }
        host?.let { append(it) }
        if (port != -1) append(':').append(port)
        path?.let { append(it) }
    }

/** Headers that carry the CDN's id of a request, in order of preference. */
private val CDN_REQUEST_ID_HEADERS = listOf("X-Request-Id", "EagleId", "X-Amz-Cf-Id", "X-Cache-Request-Id")

/** The CDN's id of the request from the response headers (names compared ignoring case); null when none. */
internal fun Map<String, List<String>>.diagnosticCdnRequestId(): String? =
    CDN_REQUEST_ID_HEADERS.firstNotNullOfOrNull { name ->
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull { it.isNotBlank() }
    }
