/*
 * Guesses the video codec of HLS playlists, MPEG-TS streams and MP4 data from their text or
 * leading bytes, reporting only AVC or HEVC. sniffMasterPlaylistCodec reads CODECS attributes from
 * the variant lines through hlsCodecsVideoCodec. sniffVideoCodec clamps the byte count and tries
 * the TS parser before the MP4 scanner. Every function returns null when the codec can't be pinned
 * to one value.
 */
package com.yy.myuko.feature.cast.proxy

private val MP4_LEADING_BOXES = setOf("ftyp", "styp", "moov", "moof", "free", "sidx")
/**
 * The attribute must start the line or follow ':' or ',', so SUPPLEMENTAL-CODECS="…" is not
 * matched.
 */
private val CODECS_ATTRIBUTE_REGEX = Regex("(?:^|[:,])CODECS=\"([^\"]*)\"")

/**
 * Reads a byte as unsigned, from 0 to 255.
 */
private fun u8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

private fun fourcc(bytes: ByteArray, offset: Int): String {
    // Too few bytes give "", which matches no box or codec name.
    if (offset + 4 > bytes.size) return ""
    return CharArray(4) { i -> bytes[offset + i].toInt().and(0xFF).toChar() }.concatToString()
}

/** 由 HLS CODECS 属性得出唯一的视频编码族；无法唯一确定时返回 null。 */
fun hlsCodecsVideoCodec(codecs: String): CastVideoCodec? =
    codecs.split(',')
        .mapNotNull { codec ->
            when (codec.trim().substringBefore('.').lowercase()) {
                "avc1", "avc3" -> CastVideoCodec.Avc
                "hvc1", "hev1" -> CastVideoCodec.Hevc
                else -> null
            }
        }
        .toSet()
        .singleOrNull()

/** 返回主列表经 variantUri 解析后会播放的单一视频编码；非主列表返回 null。 */
fun sniffMasterPlaylistCodec(body: String, variantUri: String?): CastVideoCodec? {
    // Lines are trimmed, so URIs are compared without surrounding whitespace.
    val lines = body.lines().map(String::trim)
    // 未识别编码的变体以 null 记入，使结果不再唯一
    val codecs = LinkedHashSet<CastVideoCodec?>()
    lines.forEachIndexed { i, line ->
        if (!line.startsWith("#EXT-X-STREAM-INF:")) return@forEachIndexed
        // A variant's URI is the next non-empty line that isn't a tag.
        val selected = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
        // With variantUri set, only the variant whose URI equals it counts; with null, every
        // variant counts.
        if (variantUri != null && selected != variantUri) return@forEachIndexed
        // A missing CODECS attribute yields "" and so a null entry.
        codecs += hlsCodecsVideoCodec(CODECS_ATTRIBUTE_REGEX.find(line)?.groupValues?.get(1).orEmpty())
    }
    // An empty set gives null for a media playlist or an unmatched variantUri, and so does a set
    // such as {Avc, null}.
    return codecs.singleOrNull()
}

private fun sniffMp4VideoCodec(bytes: ByteArray, size: Int): CastVideoCodec? {
    // Bytes 4–7 must name one of the leading box types, or the data isn't treated as MP4.
    if (size < 8 || fourcc(bytes, 4) !in MP4_LEADING_BOXES) return null
    var avc = false
    // Every byte offset is checked; the last offset, size-4, still fits four bytes. HEVC returns
    // at once, while AVC only wins if no HEVC name follows.
    for (offset in 4..size - 4) {
        when (fourcc(bytes, offset)) {
            "hvc1", "hev1" -> return CastVideoCodec.Hevc
            "avc1", "avc3" -> avc = true
        }
    }
    return if (avc) CastVideoCodec.Avc else null
}

private fun sniffTsVideoCodec(bytes: ByteArray, size: Int): CastVideoCodec? {
    // The first offset within one packet length whose byte is 0x47 and whose next packet, if
    // buffered, also starts with 0x47.
    var offset = (0 until minOf(188, size)).firstOrNull { index ->
        u8(bytes, index) == 0x47 && (index + 188 >= size || u8(bytes, index + 188) == 0x47)
    } ?: return null
    // At least one full 188-byte packet must be buffered.
    if (offset + 188 > size) return null
    var avc = false
    while (offset + 188 <= size) {
        // Losing sync ends the scan with whatever was found so far.
        if (u8(bytes, offset) != 0x47) return if (avc) CastVideoCodec.Avc else null
        // Payload-unit-start flag: only such packets can begin a section.
        val payloadStart = u8(bytes, offset + 1) and 0x40 != 0
        val afc = (u8(bytes, offset + 3) shr 4) and 0x3
        var p = offset + 4
        // Adaptation field values 2 and 3 carry a length byte followed by that many bytes, which
        // are skipped.
        if (afc == 2 || afc == 3) p += 1 + u8(bytes, p)
        if (payloadStart && (afc == 1 || afc == 3) && p < offset + 188) {
            // The pointer field gives the number of bytes before the section starts.
            val pointer = u8(bytes, p)
            val section = p + 1 + pointer
            // PMT 段：table_id 0x02，其后按流条目查 stream_type
            if (section + 12 <= offset + 188 && u8(bytes, section) == 0x02) {
                val sectionLength = ((u8(bytes, section + 1) and 0x0F) shl 8) or u8(bytes, section + 2)
                // The end drops the 4-byte CRC and is clamped to the packet, so entries are never
                // read past it.
                val end = minOf(section + 3 + sectionLength - 4, offset + 188)
                // Stream entries start after the 12-byte section header plus program_info_length.
                var entry = section + 12 + (((u8(bytes, section + 10) and 0x0F) shl 8) or u8(bytes, section + 11))
                while (entry + 5 <= end) {
                    when (u8(bytes, entry)) {
                        0x24 -> return CastVideoCodec.Hevc
                        0x1B -> avc = true
                    }
                    // Each entry is 5 bytes plus its ES_info_length.
                    entry += 5 + (((u8(bytes, entry + 3) and 0x0F) shl 8) or u8(bytes, entry + 4))
                }
                // The first PMT with an AVC stream and no HEVC stream ends the scan.
                if (avc) return CastVideoCodec.Avc
            }
        }
        offset += 188
    }
    return if (avc) CastVideoCodec.Avc else null
}

/** 当前容器里的主视频流编码；先按 TS 识别，再按 MP4 识别。 */
fun sniffVideoCodec(bytes: ByteArray, size: Int): CastVideoCodec? {
    val boundedSize = size.coerceIn(0, bytes.size)
    // TS goes first: its check needs sync bytes, while the MP4 scan only needs a box name at bytes
    // 4–7.
    return sniffTsVideoCodec(bytes, boundedSize) ?: sniffMp4VideoCodec(bytes, boundedSize)
}
