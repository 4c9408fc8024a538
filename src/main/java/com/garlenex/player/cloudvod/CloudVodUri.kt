package com.garlenex.player.cloudvod

/**
 * 云码 URI scheme 构造/解析。
 *
 * videoId ↔ 自定义 scheme `zqcloudvod://<videoId>`。
 */
object CloudVodUri {

    private const val SCHEME_PREFIX = "zqcloudvod://"

    /** 由 videoId 构造 scheme URI。 */
    @JvmStatic
    fun build(videoId: String): String {
        require(videoId.isNotBlank()) { "videoId 为空" }
        // videoId 经 URL-encode 后拼入
        val encoded = java.net.URLEncoder.encode(videoId, "UTF-8")
        return "$SCHEME_PREFIX$encoded"
    }

    /** 判断 URL 是否为本模块 scheme，scheme 比较大小写不敏感。 */
    @JvmStatic
    fun isCloudVod(url: String): Boolean =
        url.regionMatches(0, SCHEME_PREFIX, 0, SCHEME_PREFIX.length, ignoreCase = true)

    /** 抽取 videoId；非本 scheme、解码失败或为空时返回 null。 */
    @JvmStatic
    fun videoIdOf(url: String): String? {
        if (!isCloudVod(url)) return null
        // The prefix matched case-insensitively, so cutting by its length works for any casing.
        val rest = url.substring(SCHEME_PREFIX.length)
        // Malformed percent escapes make decode throw; runCatching turns that into null.
        val decoded = runCatching { java.net.URLDecoder.decode(rest, "UTF-8") }.getOrNull()
        return decoded?.takeIf { it.isNotBlank() }
    }
}
