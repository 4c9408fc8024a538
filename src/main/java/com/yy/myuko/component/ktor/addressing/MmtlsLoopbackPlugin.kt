package com.yy.myuko.component.ktor.addressing

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.LogRedact
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.util.AttributeKey
import java.io.IOException

/**
 * MMTLS loopback redirect (Ktor plugin). Eligible business API requests are
 * rewritten to the carrier loopback host (protocol/host/port only, so
 * encodedPath is preserved unless a semantic op is given). Identity when
 * [MmtlsLoopbackConfig.loopbackOrigin] is null or not a valid carrier
 * loopback URL.
 */
val MmtlsLoopbackPlugin: ClientPlugin<MmtlsLoopbackConfig> = createClientPlugin("MmtlsLoopback", ::MmtlsLoopbackConfig) {
    // isActive is read as a function and called on every request, so turning it off stops
    // redirection without reinstalling the plugin.
    val active = pluginConfig.isActive
    val target = parseLoopbackOrigin(pluginConfig.loopbackOrigin)
    val directFallbackOnCarrierFailure = pluginConfig.directFallbackOnCarrierFailure
    val routeGate = pluginConfig.routeGate

    onRequest { builder, _ ->
        if (target == null || !active()) return@onRequest
        // Loopback and carrier hosts are skipped, so an already rewritten request is not
        // redirected again.
        if (!shouldRouteThroughLoopback(builder.url.protocol.name, builder.url.host)) return@onRequest
        // Only /api/v1 business paths are redirected; the bootstrap call is excluded.
        if (!isBusinessApiRequest(builder.url.encodedPath)) return@onRequest
        // An explicit bypass marker sends the request direct.
        if (builder.attributes.contains(MmtlsBypassKey)) return@onRequest
        // An explicit force marker skips the route gate. The marker is consumed
        // on read so it never leaks to a second send.
        val forceMmtls = builder.headers["X-ZQ-Force-Mmtls"] == "1"
        // The marker header is removed before the gate check, so it never reaches the server.
        if (forceMmtls) builder.headers.remove("X-ZQ-Force-Mmtls")
        // Unmarked calls must pass the route gate.
        if (!forceMmtls && !routeGate(builder.url.host)) return@onRequest
        // Snapshot the original url for the fallback send, which shares this
        // builder's attributes.
        if (directFallbackOnCarrierFailure) {
            // The snapshot must be taken before the url is rewritten below, or the fallback would
            // resend to the loopback host.
            builder.attributes.put(MmtlsOriginalUrlKey, builder.url.build())
        }
        builder.url {
            protocol = URLProtocol.HTTP
            host = target.host
            // In Ktor, port 0 means the protocol's default port, so the rewritten request goes to
            // port 80.
            port = 0 // Default port of the protocol.
        }
        // Semantic op opt-in: encodedPath = /__zq/op/<semanticOp>.
        val sem = builder.headers["X-ZQ-Semantic-Op"]
        if (!sem.isNullOrBlank()) {
            builder.url {
                // This replaces the whole path; for example, "login" becomes /__zq/op/login and
                // the original /api/v1 path is dropped.
                encodedPath = "/__zq/op/$sem"
            }
        }
    }

    // Carrier-failure → origin fallback: on a plain-text carrier failure
    // response or an IOException, restore the original url on the same
    // builder and send once more.
    if (directFallbackOnCarrierFailure) {
        on(Send) { request ->
            // Only wrap when onRequest actually rewrote (stored a snapshot).
            val original = request.attributes.getOrNull(MmtlsOriginalUrlKey) ?: return@on proceed(request)
            val cause = try {
                val call = proceed(request)
                val status = call.response.status.value
                // Only a plain-text 502/503/504 falls back; for example, a 502 with an
                // application/json body is returned to the caller unchanged.
                if (!isCarrierFailureResponse(status, call.response.contentType())) return@on call
                "status_$status"
            } catch (e: IOException) {
                // simpleName is null for anonymous classes, hence the fixed fallback label.
                e::class.simpleName ?: "IOException"
            }
            // Clearing the snapshot before the retry means a request falls back at most once.
            request.attributes.remove(MmtlsOriginalUrlKey)
            request.url.takeFrom(original)
            Logger.w { "MMTLS carrier_fallback host=${LogRedact.host(original.host)} path=${original.encodedPath} cause=$cause" }
            proceed(request)
        }
    }
}

private val CARRIER_FAILURE_STATUSES = setOf(502, 503, 504)

val MmtlsOriginalUrlKey = AttributeKey<Url>("MmtlsOriginalUrl")

/**
 * Request-level bypass marker, set via
 * `request { attributes.put(MmtlsBypassKey, Unit) }`. When present the request
 * is sent direct, without the loopback redirect.
 */
val MmtlsBypassKey: AttributeKey<Unit> = AttributeKey("MmtlsBypass")

/** True for a business API path (/api/v1…, excluding the bootstrap call). */
internal fun isBusinessApiRequest(encodedPath: String): Boolean {
    val isApiV1 = encodedPath == "/api/v1" || encodedPath.startsWith("/api/v1/")
    return isApiV1 && encodedPath != "/api/v1/app/client/auth/bootstrap.jpg"
}

/** A plain-text 502/503/504 carrier failure. */
internal fun isCarrierFailureResponse(status: Int, contentType: ContentType?): Boolean =
    status in CARRIER_FAILURE_STATUSES && contentType != null && contentType.match(ContentType.Text.Plain)

/** Parse a carrier loopback origin into a target (host). Null if blank/invalid. */
internal fun parseLoopbackOrigin(origin: String?): MmtlsLoopbackTarget? {
    if (origin.isNullOrBlank()) return null
    val url = runCatching { Url(origin) }.getOrNull() ?: return null
    // A parseable url whose host is not a carrier host yields null, which turns the plugin into a
    // no-op.
    if (!GarlenexLocalCarrier.isCarrierHost(url.host)) return null
    return MmtlsLoopbackTarget(
        host = url.host,
    )
}

/** True only for a non-loopback, non-carrier http/https request eligible for carrier routing. */
internal fun shouldRouteThroughLoopback(scheme: String, host: String): Boolean =
    (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
        !isLoopbackTarget(host) &&
        !GarlenexLocalCarrier.isCarrierHost(host)
