/*
 * Builds a timeline of an HLS media playlist so a playback position can be mapped to the segment
 * playing at that moment. load fetches the URL once. If parseMedia finds no segments, load treats
 * the text as a master playlist: pickVariant chooses the highest-BANDWIDTH variant, which is then
 * fetched and parsed, and the choice is recorded in variantNote. The table holds parallel arrays
 * of start offsets, durations and base names indexed by segment, and locate searches them. Tables
 * compare by content.
 */
package com.garlenex.player.internal

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * HLS 媒体播放列表的段表：各段起始时间、时长与基名，可按播放位置定位所在段。
 * 拉到的是 master 时，改取最高码率 variant 的媒体播放列表。
 */
internal class HlsSegmentTable(
    /** 各段起始 offset（累计 ms，从 0 起），按段序；[locate] 用二分查找。 */
    val startsMs: LongArray,
    private val durationsMs: LongArray,
    /** 各段基名（去掉 query 后取最后一个 `/` 之后的部分）。 */
    private val names: List<String>,
    /** 所用 variant 的说明（直接解析媒体播列时为空串）。 */
    val variantNote: String,
) {

    /** [locate] 的结果：段序号、总段数、段起始、段时长与段基名。 */
    internal data class Located(
        val index: Int,
        val count: Int,
        val startMs: Long,
        val durationMs: Long,
        val name: String,
    )

    /** 二分查找 [positionMs] 所在段：最后一个**段首 <= 位置**的段；位置为负或越过最后一段末尾返 null。 */
    fun locate(positionMs: Long): Located? {
        /**
         * An empty table or a negative position has no segment.
         */
        if (startsMs.isEmpty() || positionMs < 0) return null
        var lo = 0
        var hi = startsMs.size - 1
        while (lo < hi) {
            // mid rounds up so that lo = mid always narrows the range. Rounding down would loop
            // forever on a two-element range.
            val mid = (lo + hi + 1) / 2
            if (startsMs[mid] <= positionMs) lo = mid else hi = mid - 1
        }
        /**
         * Starts are cumulative, so only the last segment can be overrun. For durations 6000, 6000
         * and 4000 the starts are 0, 6000 and 12000: locate(13000) gives index 2, and
         * locate(16000) returns null.
         */
        if (positionMs >= startsMs[lo] + durationsMs[lo] && lo == startsMs.size - 1) return null // 超列尾
        return Located(lo, startsMs.size, startsMs[lo], durationsMs[lo], names[lo])
    }

    override fun equals(other: Any?): Boolean =
        other is HlsSegmentTable &&
            startsMs.contentEquals(other.startsMs) &&
            durationsMs.contentEquals(other.durationsMs) &&
            names == other.names &&
            variantNote == other.variantNote

    /**
     * Only starts and names feed the hash. Both are compared in equals, so equal tables hash
     * alike.
     */
    override fun hashCode(): Int = startsMs.contentHashCode() * 31 + names.hashCode()

    override fun toString(): String =
        "HlsSegmentTable(startsMs=${startsMs.contentToString()}, durationsMs=${durationsMs.contentToString()}, " +
            "names=$names, variantNote=$variantNote)"

    companion object {

        /** 同步拉取 [url] 并解析为段表；是 master 时改拉最高码率 variant。失败返 null。 */
        fun load(url: String, headers: Map<String, String>): HlsSegmentTable? {
            return try {
                val master = fetch(url, headers) ?: return null
                val direct = parseMedia(master)
                if (direct != null) return direct
                // 不是媒体播列时按 master 处理：取最高码率 variant 再拉取解析
                val (variantUrl, note) = pickVariant(master, url) ?: return null
                val media = fetch(variantUrl, headers) ?: return null
                parseMedia(media, note)
            } catch (_: Throwable) {
                null
            }
        }

        private const val READ_CAP = 1024 * 1024

        /** 同步拉取 [url] 的文本（最多约 1MB）；非 2xx 或出错返 null。 */
        private fun fetch(url: String, headers: Map<String, String>): String? {
            return try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    for ((k, v) in headers) setRequestProperty(k, v)
                }
                try {
                    if (conn.responseCode !in 200..299) return null
                    val buf = ByteArrayOutputStream()
                    val chunk = ByteArray(16 * 1024)
                    conn.inputStream.use { ins ->
                        while (buf.size() < READ_CAP) {
                            val n = ins.read(chunk); if (n < 0) break; buf.write(chunk, 0, n)
                        }
                    }
                    buf.toString(Charsets.UTF_8.name())
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            }
        }

        /** 媒体播列文本 -> 段表。`#EXTINF:` 给出段长（秒），其后第一个非 `#` 行为段地址；无段返 null。 */
        fun parseMedia(text: String, variantNote: String = ""): HlsSegmentTable? {
            val durs = ArrayList<Long>()
            val names = ArrayList<String>()
            var pending: Long? = null
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                when {
                    line.startsWith("#EXTINF:") -> {
                        // `#EXTINF:6.000000,`——逗号前为段长（秒）；解析失败则丢弃该段。
                        val sec = line.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull()
                        // Seconds are rounded to whole milliseconds, so 6.006 becomes 6006. An
                        // unparsable duration clears pending, so the URI line that follows is
                        // skipped.
                        pending = if (sec != null) Math.round(sec * 1000.0) else null
                    }
                    line.isEmpty() || line.startsWith("#") -> Unit
                    // A URI line counts only while a duration is pending, and pending is cleared
                    // after use. Stray URI lines therefore add nothing, and of two #EXTINF tags in
                    // a row the later one wins.
                    pending != null -> {
                        durs.add(pending)
                        names.add(line.substringBefore('?').substringAfterLast('/'))
                        pending = null
                    }
                }
            }
            if (durs.isEmpty()) return null
            val starts = LongArray(durs.size)
            // starts[0] stays 0, and each later start is the sum of all earlier durations.
            for (i in 1 until starts.size) starts[i] = starts[i - 1] + durs[i - 1]
            return HlsSegmentTable(starts, durs.toLongArray(), names, variantNote)
        }

        /** master -> **最高码率**（BANDWIDTH 最大）variant 的地址与 note。 */
        fun pickVariant(masterText: String, masterUrl: String): kotlin.Pair<String, String>? {
            val variants = ArrayList<kotlin.Pair<Long, String>>() // BANDWIDTH -> uri
            var bw: Long? = null
            for (raw in masterText.lineSequence()) {
                val line = raw.trim()
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    // The match must be at the line start or after ':' or ',', which excludes
                    // AVERAGE-BANDWIDTH. A variant without BANDWIDTH counts as 0.
                    bw = Regex("(?:^|[:,])BANDWIDTH=(\\d+)").find(line)
                        ?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                } else if (line.isNotEmpty() && !line.startsWith("#") && bw != null) {
                    // Only the first URI line after a STREAM-INF is paired with it.
                    variants.add(bw to line); bw = null
                }
            }
            if (variants.isEmpty()) return null
            // maxBy keeps the first of equal maxima, so a tie goes to the variant listed earlier.
            val best = variants.maxBy { it.first }
            // For three variants whose top BANDWIDTH is 5000000, the note is
            // variant=max-bw(5000000)/3.
            val note = if (variants.size == 1) "variant=1/1" else "variant=max-bw(${best.first})/${variants.size}"
            val url = try {
                URI(masterUrl).resolve(best.second).toString()
            } catch (e: Exception) {
                return null
            }
            return url to note
        }
    }
}
