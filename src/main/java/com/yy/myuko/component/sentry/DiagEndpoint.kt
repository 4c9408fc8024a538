package com.yy.myuko.component.sentry

import java.net.URI

/**
 * One Sentry intake parsed from a DSN string.
 *
 * @property envelopeUrl Full envelope-store URL:
 *   `{scheme}://{host}{:port}{path-without-project}/api/{projectId}/envelope/`.
 * @property publicKey   The DSN's public key.
 */
internal data class DiagEndpoint(
    val name: String,
    val envelopeUrl: String,
    val publicKey: String,
) {
    /** Pure auth header string for the envelope request. */
    fun authHeader(clientName: String): String =
        "Sentry sentry_version=7,sentry_client=$clientName,sentry_key=$publicKey"

    companion object {
        /**
         * Build the envelope URL straight from the DSN: parse scheme + key +
         * host + port + project, build the URL without a call. Returns null on
         * anything malformed — never throws.
         */
        fun parse(name: String, dsn: String?): DiagEndpoint? {
            // A null DSN becomes an empty string here and returns null on the next line, the same
            // as a blank one.
            val raw = dsn?.trim().orEmpty()
            if (raw.isEmpty()) return null
            // URI() throws on malformed input; that is caught below, so the result is null and
            // parse never throws.
            return try {
                val uri = URI(raw)
                val scheme = uri.scheme?.lowercase() ?: return null
                if (scheme != "https" && scheme != "http") return null
                val host = uri.host ?: return null
                if (host.isBlank()) return null
                // Only the part of the user info before ':' is used, so any secret after it is
                // left out of the endpoint.
                val publicKey = uri.userInfo?.substringBefore(':').orEmpty()
                if (publicKey.isBlank()) return null
                // Example: path "/sub/42" gives segments ["sub", "42"], project id "42", prefix
                // "/sub", and a URL ending in "/sub/api/42/envelope/".
                val segments = uri.path.orEmpty().trim('/').split('/').filter { it.isNotEmpty() }
                val projectId = segments.lastOrNull() ?: return null
                // Segments are filtered to non-empty, so this rejects only ids that are not all
                // digits.
                if (!projectId.all { it.isDigit() }) return null
                // Everything before the project id is kept as a path prefix.
                val prefix = segments.dropLast(1).joinToString("") { "/$it" }
                // URI.port is -1 when the DSN has no port, so none is added; an explicit port,
                // even 443, is kept.
                val port = if (uri.port > 0) ":${uri.port}" else ""
                DiagEndpoint(
                    name = name,
                    envelopeUrl = "$scheme://$host$port$prefix/api/$projectId/envelope/",
                    publicKey = publicKey,
                )
            } catch (_: Throwable) {
                null
            }
        }
    }
}
