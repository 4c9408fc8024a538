package com.yy.myuko.feature.videoplayer.prefetch

/**
 * Identifies the viewing scope (video, episode, line, quality, trial) that media cache keys belong
 * to. Stable content paths share one cache key only inside the same scope.
 */
data class MediaCacheScope(
    val videoId: String,
    val episode: String,
    val line: String,
    val quality: String,
    val trial: Boolean = false,
) {
    // Escapes the token separators so an escaped component cannot contain a raw `|` or `:` and merge
    // two distinct episodes. `%` is escaped first so the encoding remains unambiguous.
    private fun escape(value: String): String =
        value.replace("%", "%25").replace("|", "%7C").replace(":", "%3A")

    /**
     * This is the token's prefix up to its second bar, which is exactly what episodeKeyOfCacheKey
     * extracts.
     */
    internal val episodeKey: String get() = "${escape(videoId)}|${escape(episode)}"

    /**
     * Because ':' is escaped, the token ends at the first ':' inside a cache key.
     */
    internal val token: String
        get() = "$episodeKey|${escape(line)}|${escape(quality)}" + if (trial) "|trial" else ""
}
