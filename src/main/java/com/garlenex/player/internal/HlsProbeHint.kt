/*
 * Probes an HLS candidate before playback. fetch pulls at most the first 64KB of a playlist, and
 * parse scans its tags for the largest resolution, the largest bandwidth and any audio
 * declaration. probeSizeFor turns the resulting hint into a probe byte budget, and a null hint
 * gets the 3MB default. shouldPreRead decides from the URL alone whether this fetch-and-parse step
 * applies. switchProbe works from width and height values the caller passes in. The companion
 * functions keep no state, so they can be called in any order.
 */
package com.garlenex.player.internal

import java.net.HttpURLConnection
import java.net.URL

/**
 * HLS 候选源的**预探测** —— 解析 master 播放列表，得到最高档的分辨率/码率，
 * 以及 master 是否声明了音轨。
 *
 * @property isMaster 是否含 `#EXT-X-STREAM-INF`（即 master 播放列表）
 * @property maxWidth 最高档的像素宽（0=未知）
 * @property maxHeight 最高档的像素高（0=未知）
 * @property maxBandwidth 最高档的码率上限（bps，0=未知）
 */
internal data class HlsProbeHint(
    val isMaster: Boolean,
    val maxWidth: Int,
    val maxHeight: Int,
    val maxBandwidth: Long,
    /**
     * master 是否声明了音轨：显式的 `#EXT-X-MEDIA:TYPE=AUDIO`（分离音轨），**或**
     * 任一 variant 的 `CODECS` 含 audio codec（`mp4a`/`ac-3`/`ec-3`/`opus`/`flac`/
     * `mp3`/`dts`）。
     */
    val declaresAudio: Boolean,
) {
    companion object {
        /** 同步拉取 [url] 的文本（最多 64KB）；非 2xx 或出错返 null。 */
        fun fetch(url: String, headers: Map<String, String>): String? {
            // Any exception ends as null rather than propagating, including a malformed URL, a
            // timeout or a connection that fails the HttpURLConnection cast.
            return try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 2500; readTimeout = 2500
                    for ((k, v) in headers) setRequestProperty(k, v)
                }
                // The inner try makes disconnect run on every path, including the early null
                // return for a non-2xx status.
                try {
                    if (conn.responseCode !in 200..299) return null
                    // 只读前 64KB。
                    val buf = ByteArray(65536); var n = 0
                    conn.inputStream.use { ins ->
                        while (n < buf.size) {
                            // A single read may return fewer bytes than asked, so the loop keeps
                            // filling from offset n until the 64KB buffer is full or the stream
                            // ends. Anything past 64KB is never read, so a very large playlist is
                            // parsed only up to that cut.
                            val r = ins.read(buf, n, buf.size - n); if (r < 0) break; n += r
                        }
                    }
                    String(buf, 0, n, Charsets.UTF_8)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 解析播放列表文本。不以 `#EXTM3U` 开头返 null；无 `#EXT-X-STREAM-INF`（媒体播列）时
         * [isMaster] 为 false。
         */
        fun parse(text: String): HlsProbeHint? {
            // Leading whitespace is ignored before the #EXTM3U check. Any other text returns null,
            // which probeSizeFor treats like a media playlist.
            if (!text.trimStart().startsWith("#EXTM3U")) return null
            var maxW = 0
            var maxH = 0
            var maxBw = 0L
            var hasStreamInf = false
            var muxedAudio = false
            for (line in text.lineSequence().map { it.trim() }) {
                when {
                    line.startsWith("#EXT-X-STREAM-INF:") -> {
                        // Width and height maxima are kept separately, so variants 1920x1080 and
                        // 1080x1920 give a hint of 1920x1920.
                        RESOLUTION_RE.find(line)?.let { m ->
                            maxW = maxOf(maxW, m.groupValues[1].toIntOrNull() ?: 0)
                            maxH = maxOf(maxH, m.groupValues[2].toIntOrNull() ?: 0)
                        }
                        BANDWIDTH_RE.find(line)?.let { m ->
                            maxBw = maxOf(maxBw, m.groupValues[1].toLongOrNull() ?: 0L)
                        }
                        CODECS_RE.find(line)?.let { m ->
                            val codecs = m.groupValues[1].lowercase()
                            // CODECS is lower-cased first, so a variant listing
                            // avc1.64001f,MP4A.40.2 still marks audio as declared.
                            if (AUDIO_CODECS.any { codecs.contains(it) }) muxedAudio = true
                        }
                        hasStreamInf = true
                    }
                    line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO") -> {
                        muxedAudio = true
                    }
                }
            }
            return HlsProbeHint(hasStreamInf, maxW, maxH, maxBw, muxedAudio)
        }

        private val RESOLUTION_RE = Regex("RESOLUTION=(\\d+)x(\\d+)")
        /**
         * The lookbehind rejects a letter or hyphen before BANDWIDTH, so AVERAGE-BANDWIDTH=… is
         * never taken as the peak.
         */
        private val BANDWIDTH_RE = Regex("(?<![A-Z-])BANDWIDTH=(\\d+)")
        private val CODECS_RE = Regex("CODECS=\"([^\"]*)\"")
        private val AUDIO_CODECS =
            listOf("mp4a", "ac-3", "ec-3", "opus", "flac", "mp3", "dts")

        /**
         * probe 大小：未知/非 master 或最高档 >= 2560x1440 用 3MB；分辨率已知且低于
         * 2560x1440 用 1MB；分辨率未知但码率已知且低于 3M 也用 1MB。
         */
        fun probeSizeFor(hint: HlsProbeHint?): Long =
            if (hint == null || !hint.isMaster) {
                3_000_000L
            } else when {
                // With no resolution on any variant, bandwidth decides: 2,500,000 gives 1MB, while
                // 0 or anything from 3,000,000 up gives 3MB. With a resolution, 1920x1080 also
                // gets 1MB, but 3840x2160 gets 3MB.
                hint.maxWidth <= 0 && hint.maxHeight <= 0 ->
                    if (hint.maxBandwidth in 1..2_999_999L) 1_000_000L else 3_000_000L
                hint.maxWidth < 2560 && hint.maxHeight < 1440 -> 1_000_000L
                else -> 3_000_000L
            }

        /**
         * 是否该对候选跑预读：仅 http(s) 且路径以 `.m3u8` 结尾。
         * 带 query 的 `.m3u8?...` 取 `?` 前匹配（裸 `endsWith(".m3u8")` 因 query 失败）。
         */
        fun shouldPreRead(url: String): Boolean {
            val u = url.lowercase()
            val isHttp = u.startsWith("http://") || u.startsWith("https://")
            val path = u.substringBefore('?')
            return isHttp && path.endsWith(".m3u8")
        }

        /** 宽高已知且低于 2560x1440 时给出切档探测（1MB/1.5MB），否则返 null。 */
        fun switchProbe(
            isServerCandidate: Boolean,
            maxWidth: Int,
            maxHeight: Int,
        ): SwitchProbe? =
            if (isServerCandidate && maxWidth > 0 && maxHeight > 0 && maxWidth < 2560 && maxHeight < 1440) {
                SwitchProbe(1_000_000L, 1_500_000L)
            } else {
                null
            }
    }
}
