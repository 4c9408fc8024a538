package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.core.platform.logger

/**
 * CDN 续播的聚合观测行帮手：[hostHash] / [line] / [defaultSink]。
 *
 * 日志只见 host-hash，不落原 host。
 */
internal object CdnResumeLog {

    /**
     * Host hashes are 32-bit String.hashCode values, so two hosts may share one. "%08x" always
     * gives 8 digits: 255 becomes 000000ff, and negatives print as two's complement.
     */
    private val logger = logger("CdnResume")

    /**
     * 默认日志 sink：以 INFO 级写入 `CdnResume` logger。
     */
    val defaultSink: (String) -> Unit = { line ->
        logger.i { line }
    }

    /**
     * host → 8 位十六进制 hash（小写化后的 String.hashCode）。
     * host 比较忽略大小写(对齐 DNS 名语义)。
     */
    fun hostHash(host: String): String =
        "%08x".format(host.lowercase().hashCode())

    /**
     * 聚合观测行:`cdn_resume event=<E> count=<N> host=<hash>`。只揭 host-hash。
     */
    fun line(event: String, segmentIndex: Int, host: String): String =
        "cdn_resume event=$event count=$segmentIndex host=${hostHash(host)}"
}
