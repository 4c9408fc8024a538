/*
 * Parses HLS playlist text into a master playlist of variants or a media playlist of segments and
 * keys. It also writes a media playlist back with local file names. parse treats the text as a
 * master playlist if any STREAM-INF tag appears. For media playlists, duration and byte range are
 * carried from tag lines to the next URI line and then reset. Key lines are recorded as start
 * positions and become segment ranges after the loop. rewriteToLocal writes only the header
 * values, segment durations and key changes.
 */
package com.yy.myuko.business.videodownload.protocol

/** Reads HLS playlists and writes media playlists back with local resource names. */
object M3u8Parser {
    /** Parses [raw]; relative URIs resolve against [baseUrl], the URL the playlist came from. */
    fun parse(raw: String, baseUrl: String): M3u8Playlist {
        // Blank lines are removed, so the line after a STREAM-INF tag is the next meaningful one.
        val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            val variants = mutableListOf<Variant>()
            lines.forEachIndexed { i, line ->
                if (!line.startsWith("#EXT-X-STREAM-INF:")) return@forEachIndexed
                val attrs = attributes(line.substringAfter(':'))
                // A STREAM-INF with no URI line after it, because a tag or the end follows, is
                // skipped.
                val uri = lines.getOrNull(i + 1)?.takeIf { !it.startsWith("#") } ?: return@forEachIndexed
                // A missing or unparsable BANDWIDTH becomes 0.
                variants += Variant(resolveUrl(baseUrl, uri), attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L, attrs["RESOLUTION"])
            }
            return M3u8Playlist.Master(variants)
        }
        val segments = mutableListOf<Segment>()
        val keyStarts = mutableListOf<Pair<Int, KeyInfo?>>()
        var version = 1
        var targetDuration = 0
        var mediaSequence = 0L
        var duration = 0f
        var byteRange: ByteRange? = null
        var nextOffset = 0L
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-VERSION:") -> version = line.substringAfter(':').toIntOrNull() ?: version
                line.startsWith("#EXT-X-TARGETDURATION:") -> targetDuration = line.substringAfter(':').toIntOrNull() ?: 0
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> mediaSequence = line.substringAfter(':').toLongOrNull() ?: 0L
                line.startsWith("#EXTINF:") -> duration = line.substringAfter(':').substringBefore(',').trim().toFloatOrNull() ?: 0f
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    val spec = line.substringAfter(':')
                    // "1000@200" gives length 1000 at offset 200, and the next offset is 1200. A
                    // following "500" then starts at 1200. Text that is not a number throws.
                    val length = spec.substringBefore('@').toLong()
                    val offset = if ('@' in spec) spec.substringAfter('@').toLong() else nextOffset
                    byteRange = ByteRange(length, offset)
                    nextOffset = offset + length
                }
                line.startsWith("#EXT-X-KEY:") -> {
                    val attrs = attributes(line.substringAfter(':'))
                    val method = attrs["METHOD"] ?: "NONE"
                    // METHOD=NONE, in any case, records a null key, which ends the previous key's
                    // range without covering any segments.
                    val key = if (method.equals("NONE", ignoreCase = true)) null
                    else KeyInfo(method, resolveUrl(baseUrl, attrs["URI"].orEmpty()), attrs["IV"], IntRange.EMPTY)
                    // The start is the index the next segment will get.
                    keyStarts += segments.size to key
                }
                line.startsWith("#") -> Unit
                else -> {
                    segments += Segment(resolveUrl(baseUrl, line), duration, segments.size, byteRange)
                    duration = 0f
                    byteRange = null
                }
            }
        }
        // Each key covers the segments from where it appears up to the next key line.
        val keys = keyStarts.mapIndexedNotNull { i, (start, key) ->
            val end = (keyStarts.getOrNull(i + 1)?.first ?: segments.size) - 1
            // A range ends just before the next key's start. For 5 segments with keys A at 0 and B
            // at 3, A covers 0..2 and B covers 3..4. Null keys and keys followed by no segment are
            // dropped.
            key?.takeIf { end >= start }?.copy(segmentRange = start..end)
        }
        return M3u8Playlist.Media(segments, keys, version, targetDuration, mediaSequence)
    }

    /** Writes [media] as a playlist whose segment and key URIs are the names [localName] gives. */
    fun rewriteToLocal(media: M3u8Playlist.Media, localName: (ResourceRef) -> String): String = buildString {
        appendLine("#EXTM3U")
        appendLine("#EXT-X-VERSION:${media.version}")
        appendLine("#EXT-X-TARGETDURATION:${media.targetDuration}")
        appendLine("#EXT-X-MEDIA-SEQUENCE:${media.mediaSequence}")
        var currentKey: KeyInfo? = null
        media.segments.forEach { segment ->
            val key = media.keys.firstOrNull { segment.index in it.segmentRange }
            // A key line is written only when the key changes. No line is written before leading
            // unencrypted segments, because currentKey starts out null.
            if (key != currentKey) {
                if (key == null) appendLine("#EXT-X-KEY:METHOD=NONE")
                else appendLine("#EXT-X-KEY:METHOD=${key.method},URI=\"${localName(ResourceRef.Key(key))}\"" + (key.iv?.let { ",IV=$it" } ?: ""))
                currentKey = key
            }
            appendLine("#EXTINF:${segment.duration},")
            appendLine(localName(ResourceRef.TsSegment(segment)))
        }
        appendLine("#EXT-X-ENDLIST")
    }

    /** Splits `A=1,B="x,y"` into its attributes, quotes removed. */
    private fun attributes(text: String): Map<String, String> =
        ATTRIBUTE.findAll(text).associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }

    /**
     * A quoted value may contain commas, for example CODECS="a,b".
     */
    private val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
}
