package com.yy.myuko.business.videodownload

import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.source.ResolvedSource
import com.yy.myuko.business.videodownload.source.SourceResolver
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.serialization.json.Json

private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "flv", "avi", "mov", "ts", "m3u8")

/**
 * 前台状态流异常后的重试退避（毫秒）：1s,2s,4s,8s,...，封顶 60s。
 */
internal fun foregroundStateRetryDelayMs(attempt: Long): Long =
    (1000L shl attempt.coerceIn(0, 6).toInt()).coerceAtMost(60_000L)

/** 按文件头魔数判断是否为视频/播放列表。 */
private fun hasVideoMagic(bytes: ByteArray): Boolean {
    // Decoding never throws on binary input, so non-text headers simply fail this check; leading
    // whitespace before the tag is tolerated.
    if (bytes.decodeToString(throwOnInvalidSequence = false).trimStart().startsWith("#EXTM3U")) {
        return true
    }
    // MP4 / fMP4
    if (matchesAscii(bytes, 4, "ftyp") || matchesAscii(bytes, 4, "styp")) {
        return true
    }
    // Matroska / WebM（EBML 头）
    if (matchesBytes(bytes, 0, 0x1A, 0x45, 0xDF, 0xA3)) {
        return true
    }
    if (matchesAscii(bytes, 0, "FLV")) {
        return true
    }
    if (matchesAscii(bytes, 0, "RIFF") && matchesAscii(bytes, 8, "AVI ")) {
        return true
    }
    // MPEG-TS 同步字节 'G'
    return bytes.isNotEmpty() && bytes[0] == 0x47.toByte()
}

/** 依次按魔数、Content-Type、URL 扩展名判断响应是否像视频。 */
fun looksLikeVideo(headBytes: ByteArray, contentType: String?, url: String): Boolean {
    if (hasVideoMagic(headBytes)) {
        return true
    }
    val type = contentType?.lowercase(Locale.ROOT).orEmpty()
    if (type.startsWith("video/") || type.contains("mpegurl")) {
        return true
    }
    // Query and fragment are dropped first, so "a/b.MP4?x=1" yields extension "mp4".
    val fileName = url.substringBefore("?").substringBefore("#").substringAfterLast("/")
    val extension = if (fileName.contains(".")) {
        fileName.substringAfterLast(".").lowercase(Locale.ROOT)
    } else {
        ""
    }
    return extension in VIDEO_EXTENSIONS
}

private fun matchesAscii(bytes: ByteArray, offset: Int, text: String): Boolean {
    // Too-short head buffers return false instead of indexing out of range.
    if (text.length + offset > bytes.size) {
        return false
    }
    for (i in text.indices) {
        if (bytes[offset + i] != text[i].code.toByte()) {
            return false
        }
    }
    return true
}

private fun matchesBytes(bytes: ByteArray, offset: Int, vararg expected: Int): Boolean {
    if (expected.size + offset > bytes.size) {
        return false
    }
    for (i in expected.indices) {
        // Values like 0xDF become negative signed bytes, matching how they are stored in the
        // array.
        if (bytes[offset + i] != expected[i].toByte()) {
            return false
        }
    }
    return true
}

/** 分集已持久化源地址时直接复用（含请求头），否则交给 [SourceResolver] 解析。 */
internal suspend fun resolveOrShortCircuit(entity: VideoPartEntity, resolver: SourceResolver): ResolvedSource {
    if (entity.sourceUrl.isNotBlank()) {
        val headers = entity.headersJson?.let {
            // Malformed header JSON throws here rather than falling back to the resolver.
            Json.decodeFromString<Map<String, String>>(it)
        } ?: emptyMap()
        return ResolvedSource(entity.sourceUrl, headers)
    }
    return resolver.resolve(entity.vid, entity.playerCode, entity.episodeNum)
}

/** 上游出错后按退避重新订阅；协程取消不重试。 */
fun <T> Flow<T>.resubscribeOnError(onError: (Throwable, Long) -> Unit): Flow<T> =
    retryWhen { cause, attempt ->
        if (cause is CancellationException) {
            // Cancellation ends the flow instead of being retried.
            return@retryWhen false
        }
        onError(cause, attempt)
        // attempt 0 waits 1s; attempt 6 and later wait 60s, since 64s is capped.
        delay(foregroundStateRetryDelayMs(attempt))
        true
    }
