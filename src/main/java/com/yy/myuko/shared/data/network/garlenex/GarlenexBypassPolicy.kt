/*
 * Decides whether a request skips the Garlenex transport: a bypass attribute, a CONNECT method or an
 * Upgrade header returns true at once, otherwise the encoded URL path is tested against prefixes.
 */
package com.yy.myuko.shared.data.network.garlenex

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

class GarlenexBypassPolicy(
    private val bypassPathPrefixes: Set<String> = DEFAULT_GARLENEX_BYPASS_PATH_PREFIXES
) {
    fun shouldBypass(request: HttpRequestBuilder): Boolean {
        if (request.isGarlenexBypassed()) return true
        if (request.method == HttpMethod("CONNECT")) return true
        if (request.headers[HttpHeaders.Upgrade] != null) return true

        val path = request.url.encodedPath
        if (bypassPathPrefixes.isEmpty()) return false
        // Matching runs on the raw encoded path and is case-sensitive.
        return bypassPathPrefixes.any { prefix ->
            path.startsWith(prefix)
        }
    }
}
