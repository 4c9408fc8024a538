package com.garlenex.player.zqmf

import java.net.URI
import java.net.URLDecoder

/**
 * Parsed ZQMF play URL components.
 */
data class ZqmfPlayInfo(
    /** Play URL with the appSecret value masked */
    private val url: String,
    /** Server base URL built from the play URL's host and port */
    val keyServer: String,
    /** Video ID from the videoId query parameter */
    val videoId: String,
    /** App ID */
    val appId: String,
    /** App Secret */
    val appSecret: String,
    /** Video codec format — always "ZQMF" */
    private val format: String
) {
    companion object {
        /**
         * Parse a ZQMF play URL into ZqmfPlayInfo.
         *
         * Throws [IllegalStateException] if videoId, appId or appSecret is missing.
         */
        fun fromUrl(url: String): ZqmfPlayInfo {
            val uri = URI(url)
            // Keys stay raw and only values are URL-decoded. For a repeated key the last
            // occurrence wins.
            val queryParams = uri.rawQuery.orEmpty().split("&").associate { param ->
                val parts = param.split("=", limit = 2)
                parts[0] to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }

            // Only the stored URL is masked, e.g. "appSecret=abc&x=1" becomes "appSecret=***&x=1";
            // the real secret is kept in appSecret.
            val maskedUrl = url.replace(Regex("appSecret=[^&]*"), "appSecret=***")

            // keyServer is always https and omits the port when the URL has none (URI.port is -1).
            return ZqmfPlayInfo(
                url = maskedUrl,
                videoId = queryParams["videoId"] ?: error("Missing videoId in ZQMF URL"),
                appId = queryParams["appId"] ?: error("Missing appId in ZQMF URL"),
                keyServer = "https://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}",
                appSecret = queryParams["appSecret"] ?: error("Missing appSecret in ZQMF URL"),
                format = "ZQMF"
            )
        }
    }
}
