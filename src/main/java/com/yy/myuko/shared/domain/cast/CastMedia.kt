/*
 * Describes what to cast: a URL with headers, title and start position, optionally backed by a
 * local source and an online fallback.
 */
package com.yy.myuko.shared.domain.cast

data class CastMedia(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val title: String = "",
    val startPositionMillis: Long = 0,
    val localMedia: CastLocalMedia? = null,
    val onlineFallback: CastOnlineMedia? = null,
    val joinTs: Boolean = false,
    val viaProxy: Boolean = false,
    val joinStartMillis: Long = 0L,
    /** `url` 的过期时间（epoch 毫秒），可为空。 */
    val urlExpiresAtEpochMs: Long? = null,
) {
    val isLocal: Boolean
        get() = localMedia != null

    /** 用 [onlineFallback] 的 URL 与 headers 构建在线 CastMedia；没有回退源时返回 null。 */
    fun onlineFallbackMediaOrNull(): CastMedia? =
        onlineFallback?.let {
            // Only url, headers, title and start position carry over; localMedia, the join and
            // proxy flags and the URL expiry revert to defaults, so the result reports isLocal as
            // false.
            CastMedia(
                url = it.url,
                headers = it.headers,
                title = title,
                startPositionMillis = startPositionMillis,
            )
        }

    override fun toString(): String {
        val source = if (isLocal) "local" else "remote"
        // Leaves out the url and header values, giving only the header count.
        return "CastMedia(source=$source, headerCount=${headers.size}, hasOnlineFallback=${onlineFallback != null}, title=$title)"
    }
}
