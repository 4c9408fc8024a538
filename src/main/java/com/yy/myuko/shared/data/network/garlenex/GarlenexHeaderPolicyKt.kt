/*
 * Request attributes mark a request as bypassing the Garlenex transport or as idempotent, and
 * GarlenexBypassPolicy reads the bypass flag, so bypassGarlenexTransport must be called while the
 * request is built, before the policy runs; resolveHostHeader supplies the Host value
 * GarlenexHeaderPolicy writes.
 */
@file:JvmName("GarlenexHeaderPolicyKt")

package com.yy.myuko.shared.data.network.garlenex

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.util.AttributeKey

private val BypassGarlenexTransportKey = AttributeKey<Boolean>("GarlenexTransport.Bypass")

private val GarlenexIdempotentRequestKey = AttributeKey<Boolean>("GarlenexTransport.Idempotent")

private val GARLENEX_IDEMPOTENT_METHODS = setOf(
    HttpMethod.Get,
    HttpMethod.Head,
    HttpMethod.Options,
    HttpMethod("TRACE")
)

val DEFAULT_GARLENEX_BYPASS_PATH_PREFIXES = setOf(
    "/api/v1/app/client/auth/bootstrap",
    "/api/v1/app/client/auth/oauth",
    "/api/v1/app/client/auth/callback",
    "/api/v1/download"
)

fun HttpRequestBuilder.bypassGarlenexTransport() {
    attributes.put(BypassGarlenexTransportKey, true)
}

/**
 * A missing attribute counts as not bypassed.
 */
fun HttpRequestBuilder.isGarlenexBypassed(): Boolean =
    attributes.getOrNull(BypassGarlenexTransportKey) == true

/**
 * True for GET, HEAD, OPTIONS or TRACE, or when the idempotent attribute is true.
 */
fun HttpRequestBuilder.isGarlenexIdempotent(): Boolean =
    method in GARLENEX_IDEMPOTENT_METHODS || attributes.getOrNull(GarlenexIdempotentRequestKey) == true

internal fun HttpRequestBuilder.resolveHostHeader(): String {
    val requestUrl = url.build()
    // IPv6 literals need brackets in the host header.
    val host = requestUrl.host.let { value ->
        if (value.contains(':') && !value.startsWith('[')) "[$value]" else value
    }
    val port = requestUrl.specifiedPort
    // specifiedPort is 0 when none was set; e.g. host "::1" over https with port 8443 gives
    // "[::1]:8443", while port 443 gives "[::1]".
    return if (port == 0 || port == requestUrl.protocol.defaultPort) {
        host
    } else {
        "$host:$port"
    }
}
