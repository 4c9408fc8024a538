/*
 * Removes ad segments from a single VOD media playlist. Each scoped tag is held in a pending block
 * until the next URI line. That block and its URI are then either dropped as an ad or copied into
 * the output as main content, and their EXTINF durations are added to the ad or main total.
 * Playlists that this line-based rewrite cannot handle return null before the scan starts. Results
 * with no ads, or with too little main content, also return null.
 */
package com.yy.myuko.core.lang.hls

import kotlin.math.roundToLong

/**
 * 广告 segment 的行级“范围”标签：从 #EXTINF 起到下一个分片 URL 之前的所有范围标签都与该
 * segment 绑定，必须整组丢弃，否则 byterange 会指向主视频 segment。
 */
private val AD_SEGMENT_SCOPED_TAGS = listOf(
    "#EXTINF:", "#EXT-X-BYTERANGE:", "#EXT-X-PROGRAM-DATE-TIME:", "#EXT-X-GAP", "#EXT-X-BITRATE:",
)

/** 广告 segment URL 判定：去 query/fragment 后，相对站点根路径含 `/ad/`（大小写不敏感）。 */
fun isHlsAdSegmentUrl(url: String): Boolean {
    val noQuery = url.substringBefore('?').substringBefore('#')
    val path = noQuery.substringAfter("://", noQuery).let { hostAndPath ->
        val slash = hostAndPath.indexOf('/')
        if (slash >= 0) hostAndPath.substring(slash) else ""
    }
    return path.contains("/ad/", ignoreCase = true)
}

/**
 * 含「缺省 IV」的 EXT-X-KEY：AES-128 用缺省 IV 时 IV 随 segment 序号变化，无法对 Media
 * Playlist 做简单改写；这类流直接跳过来避免错播放。
 */
private fun isImplicitIvKey(trimmedLine: String): Boolean {
    if (!trimmedLine.startsWith("#EXT-X-KEY:")) return false
    val attrs = trimmedLine.removePrefix("#EXT-X-KEY:")
    val method = Regex("(?:^|,)\\s*METHOD=([^,\\s]+)").find(attrs)?.groupValues?.get(1)
        ?: return false
    if (method.equals("NONE", ignoreCase = true)) return false
    // True only when METHOD is present, is not NONE, and no IV attribute appears. A key line
    // without METHOD counts as not implicit.
    return !Regex("(?:^|,)\\s*IV=", RegexOption.IGNORE_CASE).containsMatchIn(attrs)
}

fun parseHlsExtinfMs(line: String): Long {
    val extinf = line.trim().removePrefix("#EXTINF:").substringBefore(',').trim()
    // For example, #EXTINF:9.976,title gives 9976 ms. An unparsable duration gives 0, which adds
    // nothing to either total.
    return extinf.toDoubleOrNull()?.let { (it * 1000).roundToLong() } ?: 0L
}

/**
 * 从当前层级 Media Playlist 里剔除广告 segment：丢弃广告 URL 及其前置范围标签（含对应
 * #EXTINF）。不重排序、不改写密钥行。
 *
 * @return 剔除了广告且主内容时长大于广告时长时返回改写结果；非点播、无分片、含 byterange
 * 或多码率、缺省 IV 加密、无广告、无主内容或主内容不长于广告时返回 null。
 *
 * PDT 跳变不在此补偿。
 */
fun stripHlsAdSegments(body: String, resolve: (String) -> String): StrippedHlsAds? {
    val lines = body.lines()
    // 拿不准是不是点播句柄就不碰，宁放过广告不弄切错流
    val isVod = lines.any {
        val t = it.trim()
        t.startsWith("#EXT-X-ENDLIST") || t.startsWith("#EXT-X-PLAYLIST-TYPE:VOD")
    }
    if (!isVod || lines.any { it.trim().startsWith("#EXTINF:") }.not()) return null
    // byterange：segment 在同一物理文件里，按行剔除会戳坏播放
    if (lines.any { it.trim().startsWith("#EXT-X-BYTERANGE:") }) return null
    // 多码率主清单不在这里处理
    if (lines.any { it.trim().startsWith("#EXT-X-STREAM-INF:") }) return null
    if (lines.any { isImplicitIvKey(it.trim()) }) return null

    val keep = ArrayList<String>(lines.size)
    val pending = ArrayList<String>()
    var removedCount = 0
    var keptCount = 0
    var adDurationMs = 0L
    var totalDurationMs = 0L
    var pendingExtinfMs = 0L
    for (line in lines) {
        val trimmed = line.trim()
        when {
            trimmed.isEmpty() -> {
                // 前言空行放行；段级范围行之间的空行跟着挂起块走
                if (pending.isEmpty()) keep += line else pending += line
            }
            // Tags outside the scoped list go straight to the output. So a tag placed between a
            // segment's EXTINF and its URI ends up ahead of that segment's pending tags.
            trimmed.startsWith("#") -> {
                if (AD_SEGMENT_SCOPED_TAGS.any { trimmed.startsWith(it) }) {
                    if (trimmed.startsWith("#EXTINF:")) pendingExtinfMs = parseHlsExtinfMs(trimmed)
                    pending += line
                } else {
                    keep += line
                }
            }
            else -> {
                if (isHlsAdSegmentUrl(resolve(trimmed))) {
                    removedCount++
                    adDurationMs += pendingExtinfMs
                } else {
                    keptCount++
                    totalDurationMs += pendingExtinfMs
                    keep += pending   // 主内容分片连同其范围标签保留
                    keep += line
                }
                pending.clear()
                pendingExtinfMs = 0L
            }
        }
    }
    // Scoped tags left over after the last URI are kept.
    keep += pending
    // 只剩广告没有主内容（课间贴片误判）不剔除——避免播出空流
    if (removedCount == 0 || keptCount == 0 || totalDurationMs <= adDurationMs) return null
    return StrippedHlsAds(
        body = keep.joinToString("\n"),
        adCount = removedCount,
        adDurationMs = adDurationMs,
        mainDurationMs = totalDurationMs,
    )
}
