/*
 * Checks the surface shape of a playback URL and reports the first problem as a keyword.
 * loadErrorOrNull turns that keyword into a load failure whose cause is the parse mode joined to
 * the keyword.
 */
package com.yy.myuko.shared.domain.playback

import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureDetail

object PlayUrlShape {
    private val schemePrefix = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")
    private val localFilePrefix = Regex("^file:/", RegexOption.IGNORE_CASE)

    /**
     * 把播放地址的问题打包成 [PlaybackError.Load.Failed]，没问题返回 null。
     */
    fun loadErrorOrNull(url: String, parseMode: String): PlaybackError.Load.Failed? =
        problemOrNull(url)?.let { kind ->
            PlaybackError.Load.Failed(
                reason = "播放地址无效",
                detail =
                    PlaybackLoadFailureDetail(
                        category = "play_url_invalid",
                        causeClass = "$parseMode.$kind",
                    ),
            )
        }

    /** 判定地址的问题，非空时返回原因关键字（blank/whitespace/no_scheme/no_host） */
    fun problemOrNull(url: String): String? {
        if (url.isBlank()) return "blank"
        // Only leading or trailing whitespace reaches this check, because all-whitespace input was
        // already reported as blank.
        if (url.first().isWhitespace() || url.last().isWhitespace()) return "whitespace"
        // Control characters, DEL, and any whitespace other than a plain space, such as a tab or
        // newline, fail even mid-string. An inner plain space passes.
        if (url.any { it < ' ' || it == '\u007F' || (it != ' ' && it.isWhitespace()) }) return "whitespace"
        // file: 本地路径直接放行
        if (localFilePrefix.containsMatchIn(url)) return null
        val match = schemePrefix.find(url) ?: return "no_scheme"
        val authority =
            url
                .substring(match.value.length)
                .substringBefore('/')
                .substringBefore('?')
        if (authority.isEmpty()) return "no_host"
        return null
    }
}
