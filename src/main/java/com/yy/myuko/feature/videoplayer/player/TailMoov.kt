package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import java.util.Locale

/**
 * Rules of the tail moov prefetch: an MP4 whose index (`moov`) sits after its media data has it
 * fetched ahead, on its own connection, while the kernel reads the head.
 */
object TailMoov {

    /** Smallest remainder worth a second connection. */
    private const val MIN_SPLIT_BYTES = 256 * 1024

    /**
     * Where the tail `moov` starts, read from the top-level boxes in [head]: the end of the first
     * `mdat`, when that ends before [total]. Null when the head shows `moov` first or no `mdat`.
     */
    fun moovStartOrNull(head: ByteArray, total: Long): Long? {
        var offset = 0L
        while (offset + 8 <= head.size) {
            val at = offset.toInt()
            var size = readUInt32(head, at)
            val type = String(head, at + 4, 4, Charsets.US_ASCII)
            if (size == 1L) {
                if (at + 16 > head.size) return null
                size = (readUInt32(head, at + 8) shl 32) or readUInt32(head, at + 12)
            }
            when (type) {
                "moov" -> return null
                "mdat" -> {
                    if (size < 8L) return null
                    val end = offset + size
                    return end.takeIf { it in 1 until total }
                }
            }
            if (size < 8L) return null
            offset += size
        }
        return null
    }

    /** The store key of a source's tail: its url without the query, or null for a non-http url. */
    fun tailKeyOrNull(uri: String): String? {
        val parsed = Uri.parse(uri)
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        val host = parsed.host?.lowercase(Locale.ROOT) ?: return null
        val port = if (parsed.port > 0) ":${parsed.port}" else ""
        return "$scheme://$host$port${parsed.path.orEmpty()}"
    }

    fun tailStart(total: Long, moovStart: Long): Long = moovStart.coerceIn(0L, total)

    /** The names of the query parameters of [uri], comma separated, for logs. */
    fun queryKeyNames(uri: String): String =
        Uri.parse(uri).queryParameterNames.sorted().joinToString(",")

    /** Pause before the n-th reconnect after a stall: 250 ms, 500 ms, then 1 s. */
    fun stallBackoffMs(reconnect: Int): Long = (250L shl (reconnect - 1).coerceIn(0, 2))

    /**
     * Where a second connection should take over the rest, once [elapsedMs] has passed
     * [checkMs] with less than half of [size] filled and enough left: half way through the rest.
     */
    fun splitAtOrNull(filled: Int, size: Int, elapsedMs: Long, checkMs: Long): Int? {
        if (elapsedMs < checkMs || filled * 2 >= size) return null
        val rest = size - filled
        if (rest < MIN_SPLIT_BYTES) return null
        return filled + rest / 2
    }

    private fun readUInt32(bytes: ByteArray, at: Int): Long =
        ((bytes[at].toLong() and 0xff) shl 24) or ((bytes[at + 1].toLong() and 0xff) shl 16) or
            ((bytes[at + 2].toLong() and 0xff) shl 8) or (bytes[at + 3].toLong() and 0xff)
}
