/*
 * Decides from a source's format and URL whether it needs ijk, and whether any such source blocks
 * a download while ijk is off.
 */
package com.yy.myuko.shared.domain.download

import com.yy.myuko.shared.domain.download.model.DownloadQualityOption

/** zqmf/zqmfs/rtmp/rtsp 协议或 flv 格式的源需要 ijk。 */
fun downloadSourceNeedsIjk(sourceUrl: String?, sourceFormat: String?): Boolean {
    // The format is normalised first, so " .FLV" becomes "flv", and a format match wins over the
    // URL.
    val format = sourceFormat?.trim()?.lowercase()?.removePrefix(".")
    if (format == "flv") {
        return true
    }
    val url = sourceUrl?.trim()?.lowercase().orEmpty()
    if (url.isEmpty()) {
        return false
    }
    if (IJK_ONLY_SCHEME_PREFIXES.any { url.startsWith(it) }) {
        return true
    }
    // The fragment and the query are cut off before the suffix check, so "a.flv?t=1#x" needs ijk.
    return url.substringBefore('#').substringBefore('?').endsWith(".flv")
}

fun ijkBlocksDownload(ijkEnabled: Boolean, qualities: List<DownloadQualityOption>): Boolean {
    if (ijkEnabled) return false
    return qualities.any { downloadSourceNeedsIjk(it.sourceUrl, it.sourceFormat) }
}

private val IJK_ONLY_SCHEME_PREFIXES = listOf("zqmf://", "zqmfs://", "rtmp://", "rtsp://")
