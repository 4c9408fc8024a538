/*
 * Turns a debug string into a rule for which HLS segment indices get a throttled read rate, and
 * into per-download pacers that hold reads to that rate. parse checks the fields and builds the
 * rule, and matches is asked once per segment index. A pacer should be made fresh for each
 * matching download: the caller caps each read with limit, then reports the bytes actually read to
 * pace. Each Pacer keeps its own clock and byte count, so one instance should not be shared across
 * downloads.
 */
package com.yy.myuko.feature.videoplayer.player

import java.io.InterruptedIOException

/**
 * HLS 弱网注入：按分片索引定期限速读取 TS 分片。
 *
 * 语法：`everySegments,kibPerSec[,fromIndex]`
 *  - everySegments：每第 N 个分片注入（如 `4` = seg4/8/12…），须 ≥ 1
 *  - kibPerSec：注入分片的读取速率（KiB/s），须 ≥ 1
 *  - fromIndex：从该段起注入（默认 1，即 seg0 不注入），须 ≥ 0
 * 例：`4,1500` 、`4,1500,1`。空串或格式错误返回 null。
 */
data class DebugHlsSlowInject(
    private val everySegments: Int,
    val kibPerSec: Long,
    private val fromIndex: Int,
) {
    /** 该分片索引是否落在注入集合内。 */
    fun matches(index: Int?): Boolean = index != null && index >= fromIndex && index % everySegments == 0

    /** 为一段下载创建节奏器（累计已读字节，按 bytes/sec 上限 sleep）。 */
    fun pacer(): Pacer = Pacer(bytesPerSec = kibPerSec * 1024L)

    /**
     * 累计已读字节的节奏器：保证累计(bytes)/elapsed(ms) ≤ bytesPerSec/1000。
     * nowNs / sleep 可注入。
     */
    class Pacer(
        private val bytesPerSec: Long,
        private val nowNs: () -> Long = { System.nanoTime() },
        private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    ) {
        // -1 means the clock has not started; the first positive pace call starts it, so time
        // before the first read does not count.
        private var startedAtNs = -1L
        private var readBytes = 0L

        /** 单次可读上限（≈100ms 配额）。 */
        fun limit(available: Int): Int = minOf(available.toLong(), maxOf(1L, bytesPerSec / 10)).toInt()

        /** 记账 [read] 字节并按需 sleep 到稳态速率；被中断抛 InterruptedIOException。 */
        @Throws(java.io.InterruptedIOException::class)
        fun pace(read: Int) {
            // Zero or negative counts, such as -1 at end of stream, are not counted and do not
            // start the clock.
            if (read <= 0) return
            if (startedAtNs < 0L) startedAtNs = nowNs()
            readBytes += read
            // Example: 1500 KiB/s gives 1,536,000 B/s; after 153,600 bytes expectedMs is 100, so
            // if 40 ms have elapsed the pacer sleeps 60 ms.
            val expectedMs = (readBytes * 1000L) / bytesPerSec
            val elapsedMs = (nowNs() - startedAtNs) / 1_000_000L
            val needSleepMs = expectedMs - elapsedMs
            if (needSleepMs > 0L) {
                try {
                    sleep(needSleepMs)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag before turning the interrupt into an IO
                    // exception, so the stream read fails and the thread stays marked as
                    // interrupted.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("")
                }
            }
        }
    }

    companion object {
        fun parse(raw: String?): DebugHlsSlowInject? {
            val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Commas and spaces both separate fields, so "4 1500" parses like "4,1500".
            val parts = trimmed.split(',', ' ')
            if (parts.size !in 2..3) return null

            // With every=4 and the default fromIndex=1, index 0 is skipped and 4, 8, 12 match.
            val every = parts[0].trim().toIntOrNull()?.takeIf { it >= 1 } ?: return null
            val kibPerSec = parts[1].trim().toLongOrNull()?.takeIf { it >= 1L } ?: return null
            // The inner return null leaves parse itself, so a bad third field rejects the whole
            // string instead of falling back to 1.
            val fromIndex = parts.getOrNull(2)?.trim()?.let { token ->
                token.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            } ?: 1

            return DebugHlsSlowInject(everySegments = every, kibPerSec = kibPerSec, fromIndex = fromIndex)
        }
    }
}
