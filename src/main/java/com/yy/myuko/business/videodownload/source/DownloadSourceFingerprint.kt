/*
 * Builds stable identities for download sources. These are canonical URLs, SHA-256 fingerprints
 * for direct and HLS sources, a host summary, and a URL-free HLS structure snapshot used for
 * structural resume checks. Each fingerprint hashes a length-prefixed list that starts with "v1"
 * and a protocol tag, so direct and HLS inputs never share a field layout. When there is too
 * little data, the fingerprint and structure builders return null, which the resume checks treat
 * as not reusable or unknown.
 */
package com.yy.myuko.business.videodownload.source

import com.yy.myuko.business.videodownload.protocol.M3u8Playlist
import com.yy.myuko.core.io.DigestAlgorithm
import com.yy.myuko.core.io.digest
import io.ktor.http.Url
import java.util.Locale
import kotlinx.io.bytestring.ByteString

fun canonicalResourceUrl(rawUrl: String): String {
    val url = Url(rawUrl)
    val host = url.host
        .lowercase(Locale.ROOT)
        .let { if (it.contains(':') && !it.startsWith('[')) "[$it]" else it }
    return buildString {
        append(url.protocol.name.lowercase(Locale.ROOT))
        append("://")
        append(host)
        if (url.port != url.protocol.defaultPort) append(':').append(url.port)
        append(url.encodedPath.ifEmpty { "/" })
    }
}

fun directSourceFingerprint(
    finalUrl: String,
    mediaType: String?,
    contentLength: Long?,
    etag: String?,
    lastModified: String?,
): String? {
    // The source needs a positive length plus an ETag or a Last-Modified. Without them the result
    // is null, and reuse then depends on the validator-less check.
    val length = contentLength?.takeIf { it > 0 } ?: return null
    val validator = etag?.trim().orEmpty()
    val modified = lastModified?.trim().orEmpty()
    if (validator.isEmpty() && modified.isEmpty()) return null
    // Media type parameters are stripped and lowercased, e.g. "Video/MP4; charset=x" becomes
    // "video/mp4".
    return sourceFingerprint(
        listOf(
            "v1",
            "direct",
            canonicalResourceUrl(finalUrl),
            mediaType.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT),
            length.toString(),
            validator,
            modified,
        )
    )
}

fun hlsSourceFingerprint(
    mediaPlaylistUrl: String,
    playlist: M3u8Playlist.Media,
): String? {
    if (playlist.segments.isEmpty()) return null
    // Any exception while canonicalizing the playlist, segment or key URLs turns the whole
    // fingerprint into null.
    return runCatching {
        sourceFingerprint(
            buildList {
                add("v1")
                add("hls")
                add(canonicalResourceUrl(mediaPlaylistUrl))
                add(playlist.version.toString())
                add(playlist.targetDuration.toString())
                add(playlist.mediaSequence.toString())
                add(playlist.segments.size.toString())
                playlist.segments.forEach { segment ->
                    add(segment.index.toString())
                    add(canonicalResourceUrl(segment.url))
                    // TARGETDURATION 只是 HLS 的上限；EXTINF 才是真实长度。
                    // 把它纳入指纹，避免同版本同一路径下的时长变化被误判为同一个源。
                    add(segment.duration.toString())
                    // An absent byte range adds empty strings, so every segment contributes the
                    // same number of fields.
                    add(segment.byteRange?.offset?.toString().orEmpty())
                    add(segment.byteRange?.length?.toString().orEmpty())
                }
                add(playlist.keys.size.toString())
                playlist.keys.forEach { key ->
                    add(key.method)
                    add(canonicalResourceUrl(key.url))
                    add(key.iv.orEmpty())
                    add(key.segmentRange.first.toString())
                    add(key.segmentRange.last.toString())
                }
            }
        )
    }.getOrNull()
}

/**
 * 主播放列表与首个分片的 host（小写），形如 `host1/host2`；无法解析或为空的一侧记为 `?`。
 */
fun hlsSourceHosts(mediaPlaylistUrl: String, playlist: M3u8Playlist.Media): String {
    // An unparseable or empty host becomes "?", so a playlist with no segments gives "host/?".
    fun hostOf(url: String?): String =
        url?.let { runCatching { Url(it).host.lowercase(Locale.ROOT) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() } ?: "?"

    return hostOf(mediaPlaylistUrl) + "/" + hostOf(playlist.segments.firstOrNull()?.url)
}

/**
 * 提取 HLS 的「源结构」：分片数、mediaSequence、TARGETDURATION，
 * 每个分片的时长与字节范围，以及加密参数（方法/IV/适用段范围）。
 * 不含 segment URL。无分片时返回 null。
 */
fun hlsSourceStructure(playlist: M3u8Playlist.Media): HlsSourceStructure? {
    // Segment URLs are left out, so a change to the URLs alone does not make two structures
    // differ. Key method is uppercased and IV lowercased, so differences in letter case are
    // ignored.
    if (playlist.segments.isEmpty()) return null
    return HlsSourceStructure(
        segmentCount = playlist.segments.size,
        mediaSequence = playlist.mediaSequence,
        targetDuration = playlist.targetDuration,
        segments = playlist.segments.map { "${it.duration}|${it.byteRange?.offset?.toString().orEmpty()}|${it.byteRange?.length?.toString().orEmpty()}" },
        keys = playlist.keys.map { "${it.method.uppercase(Locale.ROOT)}|${it.iv.orEmpty().lowercase(Locale.ROOT)}|${it.segmentRange.first}-${it.segmentRange.last}" },
    )
}

internal fun sourceFingerprint(parts: List<String>): String {
    val stable = buildString {
        parts.forEach { part ->
            append(part.encodeToByteArray().size)
            append(':')
            append(part)
        }
    }
    // A 32-byte SHA-256 digest becomes a 64-character lowercase hex string.
    return digest(ByteString(stable.encodeToByteArray()), DigestAlgorithm.SHA256)
        .toLowercaseHex()
}

private fun ByteArray.toLowercaseHex(): String {
    val builder = StringBuilder(size * 2)
    forEach { byte ->
        val unsigned = byte.toInt() and 0xFF
        builder.append("0123456789abcdef"[unsigned ushr 4])
        builder.append("0123456789abcdef"[unsigned and 0x0F])
    }
    return builder.toString()
}
