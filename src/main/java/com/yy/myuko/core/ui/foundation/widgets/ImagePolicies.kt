package com.yy.myuko.core.ui.foundation.widgets

import coil3.network.HttpException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** How a loading placeholder's shimmer runs: always, or a burst and then now and then. */
enum class ImageShimmerPolicy { Continuous, LimitedThenIntermittent }

/** The network is gated for this image's host after repeated failures; only caches were tried. */
class ImageNetworkGatedException : IOException("image network gated")

/**
 * Failures that a retry cannot fix: an HTTP status below 500 other than 408/429, or an image host
 * that does not resolve.
 */
fun isDefiniteImageFailure(cause: Throwable): Boolean = when (cause) {
    is HttpException -> cause.response.code.let { it in 400..499 && it != 408 && it != 429 }
    is UnresolvedImageHostException -> true
    else -> false
}

/**
 * Failures that may pass on their own: timeouts, I/O errors and server errors, found anywhere in
 * the cause chain (up to 8 links); cancellation and definite failures are not transient.
 */
internal fun isTransientImageFailure(cause: Throwable?): Boolean {
    var current = cause
    var depth = 0
    while (current != null && depth < 8) {
        if (isDefiniteImageFailure(current)) return false
        if (current is CancellationException && current !is HttpRequestTimeoutException) return false
        if (current is HttpException) return current.response.code >= 500 || current.response.code == 408 || current.response.code == 429
        if (current is IOException) return true
        current = current.cause
        depth++
    }
    return false
}

/** Query parameters that change between requests for the same image (signatures, expiry). */
private val VOLATILE_QUERY_KEYS = setOf("auth_key", "sign", "signature", "expires", "token", "t", "x-oss-signature", "x-oss-expires")

/**
 * Cache key of an image URL: the URL without its signature and expiry query parameters, so
 * re-signed URLs of one image share their cache entries.
 */
fun stableImageCacheKey(url: String): String {
    val q = url.indexOf('?')
    if (q < 0) return url
    val fragmentAt = url.indexOf('#', q).takeIf { it >= 0 } ?: url.length
    val kept = url.substring(q + 1, fragmentAt).split('&').filter { param ->
        param.isNotEmpty() && param.substringBefore('=').lowercase() !in VOLATILE_QUERY_KEYS
    }
    val base = url.substring(0, q)
    return if (kept.isEmpty()) base else base + "?" + kept.joinToString("&")
}
