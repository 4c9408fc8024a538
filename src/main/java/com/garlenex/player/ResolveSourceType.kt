/*
 * Classifies a URL by sending a HEAD request on the IO dispatcher and matching the response
 * content type, giving UNKNOWN on any exception, a code outside 200..399 or an unrecognised type.
 */
package com.garlenex.player

import com.garlenex.player.net.SecureNetworkClient
import com.garlenex.player.source.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HEAD-probe a resolved URL to classify it by its content type. */
suspend fun resolveSourceType(url: String): SourceType = withContext(Dispatchers.IO) {
        try {
            val conn = SecureNetworkClient.openConnection(url)
            try {
                conn.requestMethod = "HEAD"
                // Both timeouts are 1.5 seconds, bounding how long the probe can take.
                conn.connectTimeout = 1500
                conn.readTimeout = 1500
                conn.instanceFollowRedirects = true

                val code = conn.responseCode
                if (code !in 200..399) return@withContext SourceType.UNKNOWN

                val ct = conn.contentType?.lowercase().orEmpty()
                // Matching uses lowercase substrings, so application/vnd.apple.mpegurl yields
                // THIRD_PARTY_HLS.
                when {
                    "mpegurl" in ct || "x-mpegurl" in ct -> SourceType.THIRD_PARTY_HLS
                    "dash+xml" in ct -> SourceType.THIRD_PARTY_DASH
                    ct.startsWith("video/") || ct.startsWith("audio/") -> SourceType.THIRD_PARTY_DIRECT
                    else -> SourceType.UNKNOWN
                }
            } finally {
                // Runs on every path, including the early UNKNOWN return.
                conn.disconnect()
            }
        } catch (e: Exception) {
            SourceType.UNKNOWN
        }
    }
