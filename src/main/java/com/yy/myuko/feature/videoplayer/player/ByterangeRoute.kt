package com.yy.myuko.feature.videoplayer.player

// RFC 8216bis：LL-HLS 以部分片段、增量缓存与预加载提示为特征。
private val LL_HLS_TAGS = listOf(
    "#EXT-X-PART:",
    "#EXT-X-PART-INF:",
    "#EXT-X-PRELOAD-HINT:",
    "#EXT-X-SERVER-CONTROL:",
)

// RFC 8216bis：裸音频分片的扩展名。
private val PACKED_AUDIO_EXTENSIONS = listOf(".aac", ".mp3", ".ac3", ".ec3")

// Packed-audio segments that additionally carry a `.ts` suffix, e.g. segment.aac.ts.
private val PACKED_AUDIO_TS_EXTENSIONS = PACKED_AUDIO_EXTENSIONS.map { "$it.ts" }

/**
 * 判定一份 M3U 播放列表是否为本 player **不支持的块字节范围（`#EXT-X-BYTERANGE`）**
 * 流量，若是返回其 kind，否则 null。
 *
 * 顺序：LL-HLS 标签优先；其后仅在存在 `#EXT-X-BYTERANGE:` 时按 `#EXT-X-KEY` 的 METHOD
 * 判 SAMPLE-AES / AES-128；有 `#EXT-X-MAP:` 视为支持；否则分片 URI 以裸音频扩展名结尾即 PackedAudio。
 * [playlist] 是列表文本(非 URL)。
 */
internal fun classifyUnsupportedByterange(playlist: String): UnsupportedByterangeKind? {
    // Trimming lets indented lines and CRLF endings match startsWith.
    val lines = playlist.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    // This is checked before BYTERANGE, so LL-HLS lists report LlHls even without byte ranges.
    if (lines.any { line -> LL_HLS_TAGS.any { line.startsWith(it) } }) {
        return UnsupportedByterangeKind.LlHls
    }
    if (lines.none { it.startsWith("#EXT-X-BYTERANGE:") }) return null
    val keyLines = lines.filter { it.startsWith("#EXT-X-KEY:") }
    // SAMPLE-AES is checked first, so a list with both methods reports SampleAesByterange.
    if (keyLines.any { "METHOD=SAMPLE-AES" in it }) return UnsupportedByterangeKind.SampleAesByterange
    if (keyLines.any { "METHOD=AES-128" in it }) return UnsupportedByterangeKind.AesByterange
    // This is checked after encryption, so an encrypted list with a MAP still reports its key
    // kind.
    if (lines.any { it.startsWith("#EXT-X-MAP:") }) return null
    if (lines.any { line ->
            if (line.startsWith("#")) {
                false
            } else {
                // The query is dropped and case is folded, so "Seg.AAC?t=1" matches. "seg.aac.ts"
                // needs the .ts list.
                val path = line.substringBefore('?').lowercase()
                PACKED_AUDIO_EXTENSIONS.any(path::endsWith) || PACKED_AUDIO_TS_EXTENSIONS.any(path::endsWith)
            }
        }) {
        return UnsupportedByterangeKind.PackedAudio
    }
    return null
}

/**
 * 异常原因文本是否为 mao 引擎 `kind=crypto` 拒绝（含 `MAO 不支持此流 kind=crypto`）。
 * null 返回 false。
 */
internal fun isMaoCryptoUnsupported(cause: String?): Boolean =
    cause?.contains("MAO 不支持此流 kind=crypto") == true
