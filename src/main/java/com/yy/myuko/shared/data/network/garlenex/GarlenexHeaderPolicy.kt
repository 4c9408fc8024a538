/*
 * Builds the header map sent over the Garlenex transport from a Ktor request: names are lowercased
 * and kept only if allow-listed and not deny-listed, the content type may be replaced, and Host is
 * always rewritten last from resolveHostHeader.
 */
package com.yy.myuko.shared.data.network.garlenex

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders

object GarlenexHeaderPolicy {
    /**
     * Entries must be lowercase, because filter compares lowercased names against them.
     */
    private val allowedHeaders = setOf(
        HttpHeaders.ContentType.lowercase(),
        HttpHeaders.UserAgent.lowercase(),
        "x-request-id",
        "x-trace-id",
        "traceparent",
        "x-app-id",
        "x-platform",
        "x-device-id",
        "x-device-fingerprint",
        "x-fp-sign",
        "x-fp-algo",
        HttpHeaders.Authorization.lowercase(),
        "x-challenge-token",
        "x-app-signature",
        "x-signature",
        "x-nonce",
        "x-timestamp",
        "x-ad-signature",
        HttpHeaders.Host.lowercase()
    )

    private val forbiddenHeaders = setOf(
        HttpHeaders.Cookie.lowercase(),
        "x-internal-test",
        "x-garlenex-bridge",
        "x-forwarded-for"
    )

    fun filter(request: HttpRequestBuilder, contentTypeOverride: String?): Map<String, List<String>> {
        // If two names lowercase to the same key, toMap keeps the later entry.
        val headers = request.headers.entries()
            .map { (name, values) -> name.lowercase() to values }
            .filter { (name, _) -> name in allowedHeaders && name !in forbiddenHeaders }
            .toMap()
            .toMutableMap()

        if (contentTypeOverride != null) {
            // The override replaces any existing content-type values with a single entry.
            headers[HttpHeaders.ContentType.lowercase()] = listOf(contentTypeOverride)
        }

        // The host header is always derived from the request URL.
        headers[HttpHeaders.Host.lowercase()] = listOf(request.resolveHostHeader())
        return headers
    }
}
