package com.garlenex.player.source

object SourceRouter {

    private val hlsExtensions      = setOf("m3u8", "m3u")
    private val dashExtensions     = setOf("mpd")
    private val directExtensions   = setOf("mp4", "flv", "mkv", "avi", "webm", "ts")
    private val zqmfExtensions     = setOf("zqmf")

    /** 去掉 query 与 fragment 后取最后一段路径中的扩展名，无则返回空串。 */
    private fun extractExtension(url: String): String {
        val withoutQuery      = url.substringBefore('?').substringBefore('#')
        val lastDot           = withoutQuery.lastIndexOf('.')
        val lastSlash         = withoutQuery.lastIndexOf('/')
        // The dot must come after the last slash and must not be the final character, so
        // "cdn.host/live" and "clip." both give "". "a/b.M3U8?x=1" gives "M3U8" here, and detect
        // lowercases the URL first.
        return if (lastDot > lastSlash && lastDot < withoutQuery.length - 1) {
            withoutQuery.substring(lastDot + 1)
        } else ""
    }

    fun detect(url: String): SourceType {
        val lower = url.lowercase()

        if (lower.startsWith("zqmf://"))     return SourceType.OWN_ZQMF
        if (lower.startsWith("lua://") || lower.startsWith("lua:")) return SourceType.LUA_SCRIPT

        return when (extractExtension(lower)) {
            in zqmfExtensions   -> SourceType.OWN_ZQMF
            in hlsExtensions    -> SourceType.THIRD_PARTY_HLS
            in dashExtensions   -> SourceType.THIRD_PARTY_DASH
            in directExtensions -> SourceType.THIRD_PARTY_DIRECT
            else                -> SourceType.UNKNOWN
        }
    }
}
