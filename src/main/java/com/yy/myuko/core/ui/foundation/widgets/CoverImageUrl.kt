package com.yy.myuko.core.ui.foundation.widgets

import co.touchlab.kermit.Logger
import coil3.ImageLoader
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Normalises a cover model before it reaches Coil.
 *
 *  1. Prefixes `https:` onto protocol-relative `//host/…` values.
 *  2. Classifies empty, scheme-less and non-image media strings with a
 *     [CoverUrlIssue] so the caller can log them. Non-string models and
 *     strings that already carry a scheme or a leading slash pass through
 *     unchanged; non-image media and scheme-less strings become `""`.
 */
internal fun sanitizeCoverModel(value: Any?): CoverModel {
    if (value == null) return CoverModel(null, CoverUrlIssue.Empty)
    if (value !is String) return CoverModel(value, null)
    val raw = value.trim()
    // The untrimmed original is kept here, unlike the "" used for other rejects.
    if (raw.isEmpty()) return CoverModel(value, CoverUrlIssue.Empty)
    // This runs before the `//` fix-up, so a protocol-relative string flagged here becomes ""
    // instead of being prefixed.
    if (isNonImageMediaUrl(raw)) {
        return CoverModel("", CoverUrlIssue.NotImage)
    }
    if (raw.startsWith("//")) return CoverModel("https:$raw", CoverUrlIssue.ProtocolRelative)
    // No scheme and no leading slash: not a loadable URL.
    if (!URL_SCHEME.containsMatchIn(raw) && !raw.startsWith("/")) {
        return CoverModel("", CoverUrlIssue.NoScheme)
    }
    return CoverModel(value, null)
}

/**
 * The lookahead rejects a digit after the colon, so "example.com:443/a.jpg" is not read as having
 * a scheme and falls to NoScheme.
 */
private val URL_SCHEME = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:(?![0-9])""")

/** Simple class names of exceptions raised when a host name cannot be resolved. */
private val UNRESOLVED_HOST_CAUSE_CLASSES: Set<String> = setOf(
    "UnknownHostException",
    "UnresolvedAddressException"
)

private val unresolvedImageHostLog: Logger by lazy { logger("CoverImage") }

internal fun coverUrlIssueLog(
    issue: CoverUrlIssue,
    originalValue: Any?,
    coerced: Any?
) = when (issue) {
    CoverUrlIssue.Empty ->
        "cover_url_invalid kind=${issue.logName}"
    CoverUrlIssue.NoScheme ->
        "cover_url_invalid kind=${issue.logName} " +
            "len=${(originalValue as? String)?.trim()?.length ?: 0}"
    CoverUrlIssue.ProtocolRelative ->
        "cover_url_fixed kind=${issue.logName} " +
            "host=${imageUrlHostOrNull(coerced) ?: "unknown"}"
    CoverUrlIssue.NotImage ->
        "cover_url_invalid kind=${issue.logName} " +
            "host=${imageUrlHostOrNull((originalValue as? String)?.trim()) ?: "unknown"}"
}

/** Extracts the host portion of a URL-shaped model (URL `String` or [coil3.Uri]), lowercased; `null` when there is no scheme or no host. */
internal fun imageUrlHostOrNull(model: Any?): String? {
    val text = (model as? String) ?: (model as? coil3.Uri)?.toString() ?: return null
    val schemeEnd = text.indexOf("://")
    // A "//host" value or a leading "://" has no usable scheme and yields null.
    if (schemeEnd <= 0) return null
    val authorityEnd = text.indexOfAny(charArrayOf('/', '?', '#'), schemeEnd + 3)
    val authority = text.substring(schemeEnd + 3, if (authorityEnd < 0) text.length else authorityEnd)
    return authority.substringAfterLast('@').substringBefore(':').lowercase().ifEmpty { null }
}

/** Whether [request] has an entry in the loader's memory or disk cache. */
private suspend fun isCachedLocally(request: ImageRequest, loader: ImageLoader?): Boolean {
    if (loader == null) return false
    val key = request.memoryCacheKey
    if (key != null && loader.memoryCache?.keys?.any { it.key == key } == true) return true
    val disk = loader.diskCache ?: return false
    val diskKey = request.diskCacheKey ?: (request.data as? String) ?: request.data.toString()
    return withContext(Dispatchers.IO) {
        // A failed open counts as "not cached".
        runCatching { disk.openSnapshot(diskKey)?.use { true } ?: false }.getOrDefault(false)
    }
}

/** Whether [error] (or one of its first causes) names a host that could not be resolved. */
internal fun isUnresolvedHostFailure(error: Throwable?): Boolean {
    var current = error
    var depth = 0
    // The depth cap of 8 ends the walk even on a cause chain that loops back on itself.
    while (current != null && depth < 8) {
        // Causes are matched by simple class name, so any exception type with one of these names
        // counts, whatever its package.
        if (current::class.simpleName in UNRESOLVED_HOST_CAUSE_CLASSES) return true
        current = current.cause
        depth++
    }
    return false
}

/** Returns a clock giving the milliseconds elapsed on the monotonic time source since this call. */
internal fun monotonicMillis(): () -> Long {
    // Elapsed time is measured from this call, not from the first use of the returned clock.
    val mark = TimeSource.Monotonic.markNow()
    return { mark.elapsedNow().inWholeMilliseconds }
}

/**
 * Coil interceptor that short-circuits requests to hosts recently found to be
 * unresolvable, unless the image is already cached locally or this request
 * wins the probe for the host.
 */
fun unresolvedImageHostInterceptor(
    imageLoader: () -> ImageLoader?,
    hosts: UnresolvedImageHosts = UnresolvedImageHosts.process
): Interceptor = object : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val host = imageUrlHostOrNull(request.data) ?: return chain.proceed()
        if (hosts.isSkipped(host)) {
            // A locally cached image is still served while its host is skipped.
            if (isCachedLocally(request, imageLoader())) return chain.proceed()
            // While a host is skipped, only a request that wins the probe reaches the network; the
            // others fail at once with no network call.
            if (!hosts.tryClaimProbe(host)) {
                return ErrorResult(null, request, UnresolvedImageHostException(host))
            }
        }
        val result = chain.proceed()
        if (result is ErrorResult) {
            if (isUnresolvedHostFailure(result.throwable) && hosts.record(host)) {
                unresolvedImageHostLog.w { "image_host_unresolved host=$host skip_ms=300000" }
            }
            return result
        }
        // Any non-error result clears the host's skip.
        hosts.forget(host)
        return result
    }
}
