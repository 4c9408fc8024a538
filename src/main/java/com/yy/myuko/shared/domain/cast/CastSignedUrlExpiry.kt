package com.yy.myuko.shared.domain.cast

import io.ktor.http.Parameters
import io.ktor.http.Url
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

object CastSignedUrlExpiry {
    // Query-parameter prefixes of V4-style presigned URLs carrying "-date" and "-expires".
    private val V4_PREFIXES = listOf("x-oss", "x-amz", "x-tos")

    /** Trimmed, non-empty value of the parameter whose lowercased name is [key], or null. */
    private fun lookupParam(map: Map<String, String>, parameters: Parameters, key: String): String? =
        map[key]?.let { parameters[it] }?.trim()?.takeIf { it.isNotEmpty() }

    // Expiry in epoch milliseconds read from a presigned URL's query, matching parameter names
    // case-insensitively; null when the URL is unparsable or carries no known expiry.
    fun fromPresignedUrl(url: String): Long? {
        val urlObj = runCatching { Url(url) }.getOrNull() ?: return null
        val parameters = urlObj.parameters
        // Maps each lowercased name to its original spelling, so lookups ignore case but still
        // read the real parameter.
        val map = parameters.names().associate { it.lowercase() to it }

        for (prefix in V4_PREFIXES) {
            val date = lookupParam(map, parameters, "$prefix-date") ?: continue
            // A prefix is skipped unless expires is a positive whole number of seconds.
            val expires = lookupParam(map, parameters, "$prefix-expires")?.toLongOrNull()?.takeIf { it > 0 } ?: continue
            val dateMs = parseIsoBasicUtc(date) ?: continue
            // Signing time plus lifetime: 20240101T120000Z (1704110400000 ms) with expires 3600
            // gives 1704114000000.
            return dateMs + expires * 1000L
        }
        if (lookupParam(map, parameters, "ossaccesskeyid") != null &&
            lookupParam(map, parameters, "signature") != null
        ) {
            val expires = lookupParam(map, parameters, "expires")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            // In this form expires is already absolute epoch seconds, so it is only scaled to
            // milliseconds.
            return expires * 1000L
        }
        return null
    }

    // An explicit expiresAt from the caller wins; otherwise it is parsed from the presigned query of [url].
    fun expiresAtEpochMs(url: String, expiresAt: Long?): Long? = expiresAt ?: fromPresignedUrl(url)

    // Parses a basic-format UTC timestamp such as 20240101T120000Z into epoch milliseconds.
    internal fun parseIsoBasicUtc(raw: String): Long? {
        // Only the exact yyyyMMdd'T'HHmmss'Z' shape is accepted; offsets or fractional seconds
        // yield null.
        if (raw.length != 16 || raw[8] != 'T' || raw[15] != 'Z') return null
        val digits = raw.substring(0, 8) + raw.substring(9, 15)
        if (!digits.all(Char::isDigit)) return null
        val iso = "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}" +
            "T${digits.substring(8, 10)}:${digits.substring(10, 12)}:${digits.substring(12, 14)}"
        // Out-of-range fields such as month 13 make parse throw, which becomes null.
        return runCatching { LocalDateTime.parse(iso).toInstant(TimeZone.UTC).toEpochMilliseconds() }.getOrNull()
    }
}
