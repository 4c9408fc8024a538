/*
 * Rewrites opted-in image requests so they load a width-limited copy from a recognised CDN, and
 * falls back to the original URL when that load fails in a way that allows it. The interceptor
 * accepts only String data with pixel sizes. remoteResizedImageUrls picks up to three width tiers
 * from the slot size and builds each URL through the RemoteResizeStyle found for the URL. The
 * results are memoized per URL, first tier and rounded aspect. The interceptor then prefers a
 * larger tier already in the memory cache over the first one.
 */
package com.yy.myuko.core.ui.foundation.widgets

import coil3.Extras
import coil3.getExtra
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.network.HttpException
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.size.Dimension
import com.yy.myuko.core.platform.logger
import java.io.IOException
import java.util.Locale
import kotlin.math.min

/**
 * 已生成的远程缩放 URL 列表，按 URL、首档位与比例记忆，最多 128 项。
 *
 * 只对识别出的 CDN 改写 URL；带签名参数的 URL 不改写。
 */
private val remoteResizedUrlsMemo = ImageLruMemo<RemoteResizeMemoKey, List<String>>(maxEntries = 128)

/**
 * Only the host goes into the log line: text before the last '@' is dropped, a port is kept, and
 * path and query are cut off. The HTTP status appears only for HttpException.
 */
private fun coverResizeFallbackLog(url: String, throwable: Throwable): String {
    val status = (throwable as? HttpException)?.response?.code
    // 不记录 query，因为 OSS/鉴权参数都属于应保持原样传递但不能进日志的凭据。
    val host = url.substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringAfterLast('@')
    // simpleName is null for anonymous classes, so the full class description is used instead.
    val errorType = throwable::class.simpleName ?: throwable::class.toString()
    return buildString {
        append("cover_resize_fallback host=")
        append(host)
        status?.let { append(" status=").append(it) }
        append(" error=").append(errorType)
    }
}

/**
 * Entries must stay lowercase because query parameter names are lowercased before the lookup.
 */
private val SIGNED_URL_QUERY_KEYS = setOf(
    "ossaccesskeyid",
    "signature",
    "x-oss-signature",
    "x-oss-credential",
    "x-oss-signature-version",
    "x-oss-security-token",
    "security-token",
    "sign",
    "token",
)

/**
 * 缩放目标宽度档位；槽位宽度超过 1440 时不缩放，直接加载原图。
 */
private val REMOTE_RESIZE_WIDTH_TIERS = intArrayOf(180, 270, 360, 540, 720, 1080, 1440)

/** 请求需通过 [allowRemoteResize] 显式开启远程缩放。 */
private val remoteResizeAllowedKey = Extras.Key(default = false)

/**
 * Requests built without this call keep the false default and pass through the interceptor
 * unchanged.
 */
fun ImageRequest.Builder.allowRemoteResize(): ImageRequest.Builder = apply {
    extras[remoteResizeAllowedKey] = true
}

val ImageRequest.allowsRemoteResize: Boolean
    get() = getExtra(remoteResizeAllowedKey)

/**
 * The match must fall on a label boundary: "a.meituan.net" matches "meituan.net", but
 * "xmeituan.net" does not.
 */
private fun isHostOf(host: String, suffix: String): Boolean {
    return host == suffix || host.endsWith(".$suffix")
}

/**
 * A false result makes the interceptor return the error from the resized request as is, without
 * reloading the original.
 */
fun shouldFallBackToOriginal(throwable: Throwable): Boolean {
    if (isOutOfMemoryFailure(throwable)) return false

    // 主机无法解析时不回退原图。
    if (throwable is UnresolvedImageHostException) return false

    // 沿 cause 链最多查 8 层：HTTP 错误回退原图，IO 错误不回退。
    var current: Throwable? = throwable
    // At each level HttpException is checked before IOException. If the cause chain ends, or eight
    // levels pass without either type, the result is true, so any other failure retries the
    // original.
    repeat(8) {
        when (current) {
            is HttpException -> return true
            is IOException -> return false
            null -> return true
            else -> current = current?.cause
        }
    }
    return true
}

/**
 * This is ceil(height×20/width), computed in Long so that large sizes cannot overflow, with a
 * minimum of 1. Example: width 300, height 400 gives (8000+299)/300 = 27.
 */
private fun remoteResizeAspect20(width: Int, height: Int): Long =
    ((height.toLong() * 20 + width.toLong() - 1) / width.toLong()).coerceAtLeast(1L)

private fun remoteResizeStyleOf(url: String): RemoteResizeStyle? {
    val schemeEnd = url.indexOf("://")
    // This returns null both when "://" is missing (-1) and when the scheme is empty (0).
    if (schemeEnd <= 0) return null
    val scheme = url.substring(0, schemeEnd).lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null

    val authorityStart = schemeEnd + 3
    val afterScheme = url.substring(authorityStart)
    val authorityEnd = afterScheme.indexOfAny(charArrayOf()).takeIf { it >= 0 } ?: afterScheme.length
    // The host is stripped of userinfo and port and lowercased, so the suffix checks below ignore
    // case.
    val host = afterScheme.substring(0, authorityEnd)
        .substringAfterLast('@')
        .substringBefore(':')
        .lowercase(Locale.ROOT)
    val path = afterScheme.substring(authorityEnd).substringBefore('#').substringBefore('?')
    val query = afterScheme.substring(authorityEnd).substringBefore('#').substringAfter('?', "")
    if (path.lowercase(Locale.ROOT).let { it.endsWith(".gif") || it.endsWith(".svg") }) return null
    if (query.split(*charArrayOf()).any { parameter ->
            parameter.substringBefore('=').lowercase(Locale.ROOT) in SIGNED_URL_QUERY_KEYS
        }
    ) return null

    val isMeituan = isHostOf(host, "meituan.net")
    val isAli = isHostOf(host, "") || isHostOf(host, "")
    // apply appends an '@' suffix to the path, so a last segment that already holds '@' is not
    // rewritten again. A path of length 0 or 1 (empty or "/") is never rewritten.
    if (isMeituan && !path.substringAfterLast('/').contains('@') && path.length > 1) {
        return RemoteResizeStyle.Meituan
    }
    // An existing x-oss-process parameter means the URL already carries processing, so AliOss is
    // not applied a second time.
    if (isAli && !query.lowercase(Locale.ROOT).contains("x-oss-process") && path.length > 1) {
        return RemoteResizeStyle.AliOss
    }
    return null
}

private fun remoteResizedUrlsForTier(url: String, firstTierIndex: Int, aspect20: Long): List<String> {
    val style = remoteResizeStyleOf(url) ?: return emptyList()
    // The tier range is capped at the last tier. A first tier of index 5 (1080) therefore yields
    // only 1080 and 1440.
    val lastTierIndex = min(firstTierIndex + 2, REMOTE_RESIZE_WIDTH_TIERS.lastIndex)
    return (firstTierIndex..lastTierIndex).map { index ->
        val width = REMOTE_RESIZE_WIDTH_TIERS[index]
        // Height is ceil(width×aspect20/20), clamped to 1..4096. Example: width 270 with aspect20
        // 27 gives (7290+19)/20 = 365.
        val height = ((width.toLong() * aspect20 + 19) / 20).toInt().coerceIn(1, 4096)
        style.apply(url, width, height)
    }
}

/**
 * 对允许远程缩放的请求改用 CDN 缩放 URL；缩放请求失败且可回退时重新加载原图。
 * 默认的 [onFallback] 记录一条警告日志。
 */
fun remoteImageResizeInterceptor(
    memoryCache: () -> MemoryCache?,
    onFallback: (String, Throwable) -> Unit = { requested, throwable ->
        logger("CoverImage").w { coverResizeFallbackLog(requested, throwable) }
    },
): Interceptor = object : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val startupData = request.data as? String
        val slotW = (chain.size.width as? Dimension.Pixels)?.px
        val slotH = (chain.size.height as? Dimension.Pixels)?.px
        // Non-String data, a non-pixel dimension or a missing opt-in leaves the list empty, and
        // the request proceeds untouched.
        val resized = if (startupData == null || slotW == null || slotH == null || !request.allowsRemoteResize) {
            emptyList()
        } else {
            remoteResizedImageUrls(startupData, slotW, slotH)
        }
        if (resized.isEmpty()) return chain.proceed()

        // 优先复用内存缓存中已有的更大档位；都未命中时请求首个档位。
        val cache = memoryCache()
        // The first tier itself is not looked up; larger tiers are checked in ascending width and
        // the first hit wins. Without a cache nothing matches and the first tier is used.
        val data = resized.drop(1).firstOrNull { url ->
            cache?.get(MemoryCache.Key(stableImageCacheKey(url), request.memoryCacheKeyExtras)) != null
        } ?: resized.first()
        // The lookup above must build its key the same way as this request, from
        // stableImageCacheKey plus the request's key extras, or cached tiers would never be found.
        val resizedResult = chain.withRequest(
            request.newBuilder()
                .data(data)
                // 内存和磁盘使用相同的稳定 key。
                .memoryCacheKey(stableImageCacheKey(data))
                .diskCacheKey(stableImageCacheKey(data))
                .build(),
        ).proceed()
        if (resizedResult is ErrorResult && shouldFallBackToOriginal(resizedResult.throwable)) {
            onFallback(data, resizedResult.throwable)
            // The retry uses the unmodified request, so the original URL and its own cache keys
            // are used.
            return chain.withRequest(request).proceed()
        }
        return resizedResult
    }
}

/** 按槽位尺寸生成最多三个档位的缩放 URL；超长 URL 不进入 memo。 */
fun remoteResizedImageUrls(url: String, slotWidthPx: Int, slotHeightPx: Int): List<String> {
    if (slotWidthPx <= 0 || slotHeightPx <= 0) return emptyList()
    // Example: a slot 400 px wide picks index 3 (540). A slot wider than 1440 finds no tier and
    // the original is loaded.
    val firstTierIndex = REMOTE_RESIZE_WIDTH_TIERS.indexOfFirst { it >= slotWidthPx }
    if (firstTierIndex < 0) return emptyList()
    val aspect20 = remoteResizeAspect20(slotWidthPx, slotHeightPx)
    // URLs longer than 2048 characters are recomputed on every call, so the memo never holds them.
    if (url.length > 2048) return remoteResizedUrlsForTier(url, firstTierIndex, aspect20)
    return remoteResizedUrlsMemo.getOrPut(
        RemoteResizeMemoKey(url = url, firstTier = firstTierIndex, aspect20 = aspect20),
    ) { key -> remoteResizedUrlsForTier(key.url, key.firstTier, key.aspect20) }
}

/**
 * This applies the same scheme, extension, signature and host checks that decide whether a URL is
 * rewritten.
 */
fun supportsRemoteImageResize(url: String): Boolean = remoteResizeStyleOf(url) != null
