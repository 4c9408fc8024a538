/*
 * Ktor client plugin that edits each request before it is sent: it clears any URL fragment, sets a
 * User-Agent only when none exists, and sets the Referer from imageRefererFor for the request
 * host, replacing any existing Referer.
 */
package com.yy.myuko.shared.presentation.util

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header

/**
 * Keys match the whole host or a dot-bounded suffix of it, and the first match in map order wins.
 */
private val imageRefererByHostSuffix = mapOf(
    "doubanio.com" to "https://movie.douban.com/",
    "douban.com" to "https://movie.douban.com/",
    "sinaimg.cn" to "https://weibo.com/",
    "hdslb.com" to "https://www.bilibili.com/",
)

// Strips URL fragments, adds a browser User-Agent if missing and sets the Referer some image hosts require.
val ImageRequestHeadersPlugin = createClientPlugin("ImageRequestHeaders") {
    onRequest { request, _ ->
        if (request.url.encodedFragment.isNotEmpty()) {
            request.url.encodedFragment = ""
        }
        if (request.headers["User-Agent"] == null) {
            request.header(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36",
            )
        }
        val referer = imageRefererFor(request.url.host)
        if (referer != null) {
            request.headers["Referer"] = referer
        }
    }
}

/**
 * For example, "I.DOUBANIO.COM" lowercases to "i.doubanio.com" and matches; "xdoubanio.com"
 * matches no entry, so it returns null.
 */
fun imageRefererFor(host: String): String? {
    val normalizedHost = host.lowercase()
    return imageRefererByHostSuffix.entries
        .firstOrNull { (suffix, _) -> normalizedHost == suffix || normalizedHost.endsWith(".$suffix") }
        ?.value
}
