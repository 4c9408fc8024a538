/*
 * Decides whether a parsed result is a web page link rather than a media stream, and turns that
 * finding into a load failure. problemOrNull strips the http(s) prefix and splits the rest into
 * host and path by hand. A page-like extension is rejected on any host. A listed page or
 * short-link host is rejected only when its path has neither a media extension nor a stream
 * marker. loadErrorOrNull wraps the returned keyword and attaches the host from hostOf only for
 * web_page; the object holds only fixed lists, so calls share no changing state.
 */
package com.yy.myuko.shared.domain.playback

import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureDetail
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason

object ClientParseResultCheck {
    private val httpPrefix = Regex("^https?://", RegexOption.IGNORE_CASE)
    private val pageSites =
        listOf(
            "bilibili.com",
            "iqiyi.com",
            "v.qq.com",
            "youku.com",
            "mgtv.com",
            "youtube.com",
            "douyin.com",
            "ixigua.com",
        )
    /**
     * Each prefix is joined to each site and must equal the host exactly, so deeper subdomains
     * built on these prefixes do not match.
     */
    private val pageSubdomainPrefixes = listOf("www.", "m.", "bangumi.")
    private val shortLinkHosts = setOf("b23.tv", "youtu.be")

    private val streamPathMarkers = listOf("/m3u8", "/playlist")
    private val pageExtensions = listOf(".html", ".htm", ".shtml")
    private val mediaExtensions = listOf(".m3u8", ".mp4", ".flv", ".mpd", ".ts", ".m4s", ".mkv", ".webm", ".mov", ".m4v", ".m4a", ".mp3")

    /**
     * Only exact matches count: a short-link host, a bare site, or a listed prefix plus site; any
     * other subdomain returns false.
     */
    private fun isPageHost(host: String): Boolean {
        if (host in shortLinkHosts) return true
        for (site in pageSites) {
            if (host == site) return true
            for (prefix in pageSubdomainPrefixes) {
                if (host == prefix + site) return true
            }
        }
        return false
    }

    /** URL 的 host 部分（小写，去掉端口与 userinfo），协议非 http(s) 或 host 为空时返回 null */
    fun hostOf(url: String): String? {
        val trimmed = url.trim()
        val prefixMatch = httpPrefix.find(trimmed) ?: return null
        val rest = trimmed.substring(prefixMatch.value.length)
        return rest
            .substringBefore('/')
            .substringBefore('?')
            .substringAfterLast('@')
            .substringBefore(':')
            .lowercase()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * 把解析结果是网页链接（而非流地址）的问题打包成 [PlaybackError.Load.Failed]，没问题
     * 返回 null。详情串是 `client_parse_not_media.<kind>`。
     */
    fun loadErrorOrNull(url: String): PlaybackError.Load.Failed? =
        problemOrNull(url)?.let { kind ->
            PlaybackError.Load
                .Failed(
                    reason = PlaybackLoadFailureReason.ScriptParse.reason,
                    detail =
                        PlaybackLoadFailureDetail(
                            category = PlaybackLoadFailureReason.ScriptParse.diagnosticCode,
                            causeClass = "client_parse_not_media.$kind",
                            host = if (kind == "web_page") hostOf(url) else null,
                        ),
                )
        }

    /**
     * 判定解析结果是否不是媒体地址，非空时返回原因关键字（web_page（网页链接）/
     * not_http（协议不认））；空串返回 null。
     */
    fun problemOrNull(url: String): String? {
        val raw = url.trim()
        // An empty or all-whitespace input counts as no problem and returns null, not not_http.
        if (raw.isEmpty()) return null
        val httpMatch = httpPrefix.find(raw) ?: return "not_http"
        val rest = raw.substring(httpMatch.value.length)
        val host =
            rest
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('@')
                .substringBefore(':')
                .lowercase()
        if (host.isEmpty()) return "not_http"
        val path =
            rest
                .drop(host.length)
                .substringBefore('?')
                .substringBefore('#')
                .lowercase()

        // 扩展名是 html 类的一律当网页链接拦
        if (pageExtensions.any { path.endsWith(it) }) return "web_page"

        // host 是站点/短链域名，路径又不像流地址，才判定网页链接
        if (!isPageHost(host)) return null
        if (mediaExtensions.any { path.endsWith(it) }) return null
        if (streamPathMarkers.any { path.contains(it) }) return null
        return "web_page"
    }
}
