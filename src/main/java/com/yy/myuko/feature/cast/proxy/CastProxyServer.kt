package com.yy.myuko.feature.cast.proxy

import com.yy.myuko.feature.cast.castHttpEngine

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.http.HttpStatusCode

private val RECOGNIZED_MEDIA_SUFFIXES =
    listOf(".mp4", ".m4v", ".mkv", ".m3u8", ".m3u", ".mp3", ".ts")

internal val requestHeaderFieldsTooLargeStatus = HttpStatusCode(431, "Request Header Fields Too Large")

/**
 * Names are lowercase, so a header name must be lowercased before it is checked against these
 * sets.
 */
internal val proxyControlledRequestHeaders = setOf(
    "accept-encoding",
    "connection",
    "content-length",
    "host",
    "keep-alive",
    "proxy-authenticate",
    "proxy-authorization",
    "proxy-connection",
    "range",
    "te",
    "trailer",
    "transfer-encoding",
    "upgrade",
)

internal val crossOriginRequestHeaders = setOf(
    "accept",
    "accept-language",
    "referer",
    "user-agent",
)

internal fun castProxyFailureLog(clientGone: Boolean, reason: String): String {
    val prefix = if (clientGone) "下游已断开" else "上游拉流失败"
    return "$prefix: reason=$reason"
}

fun castUpstreamHttpClient(configure: HttpClientConfig<*>.() -> Unit = {}): HttpClient =
    HttpClient(castHttpEngine) {
        // Redirects are not followed, so a 3xx response comes back to the caller as is.
        followRedirects = false
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
        }
        install(HttpCookies) {
            storage = AcceptAllCookiesStorage()
        }
        // Runs after the defaults above, so a caller can adjust or extend them.
        configure()
    }

fun hasRecognizedMediaSuffix(url: String): Boolean {
    // Query and fragment are cut first, so "a/b.m3u8?t=1" matches ".m3u8".
    val path = url.substringBefore('?').substringBefore('#')
    return RECOGNIZED_MEDIA_SUFFIXES.any { ext -> path.endsWith(ext, ignoreCase = true) }
}

/** mime → 代理 URL 后缀；未知类型返回 null。 */
fun proxyExtensionFor(mimeType: String): String? =
    when (mimeType.lowercase()) {
        "video/mp4" -> "mp4"
        "video/mp2t" -> "ts"
        "application/vnd.apple.mpegurl", "application/x-mpegurl" -> "m3u8"
        else -> null
    }

/** m3u8 可由 HTTP content-type 或 playlist 正文识别。 */
fun sniffMediaType(contentType: String?, prefix: ByteArray): String? {
    if (contentType?.contains("mpegurl", ignoreCase = true) == true) {
        return "application/vnd.apple.mpegurl"
    }
    // Only the first 64 bytes are decoded, and a leading BOM or whitespace is skipped.
    val textPrefix = prefix.copyOf(minOf(prefix.size, 64)).decodeToString()
        .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
    if (textPrefix.startsWith("#EXTM3U")) return "application/vnd.apple.mpegurl"
    // An MP4 box has a 4-byte size, then its type at bytes 4..7.
    if (prefix.size >= 8 && prefix.copyOfRange(4, 8).decodeToString() == "ftyp") return "video/mp4"
    // TS packets are 188 bytes, each starting with 0x47. A second sync byte is checked only when
    // the prefix reaches it.
    if (prefix.isNotEmpty() && prefix[0] == 0x47.toByte() && (prefix.size <= 188 || prefix[188] == 0x47.toByte())) {
        return "video/mp2t"
    }
    return null
}
