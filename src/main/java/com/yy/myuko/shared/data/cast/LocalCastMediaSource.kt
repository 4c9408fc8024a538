/*
 * Turns a CastLocalMedia into a proxy LocalMediaSource that maps a requested virtual path to a
 * LocalMediaResource and opens it, with an optional byte range. The request path loses its query
 * and fragment and must pass isSafeVirtualPath. A File item answers only its own virtual path,
 * while an Hls item answers "playlist.m3u8" with its playlist and any other safe path with a file
 * in the playlist's directory. mimeType and virtualPath give the type and entry path for each
 * kind.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.feature.cast.proxy.LocalMediaRange
import com.yy.myuko.feature.cast.proxy.LocalMediaResponse
import com.yy.myuko.feature.cast.proxy.LocalMediaSource
import com.yy.myuko.shared.domain.cast.CastLocalMedia
import kotlinx.io.files.Path

internal fun CastLocalMedia.asProxySource(): LocalMediaSource = object : LocalMediaSource {
    override suspend fun open(
        requestPath: String,
        range: LocalMediaRange?,
    ): LocalMediaResponse? {
        // An unresolved path returns null here, and openResponse may still return null for a
        // missing file or an unsatisfiable range.
        val resource = resolveResource(requestPath) ?: return null
        return resource.openResponse(range)
    }
}

private fun CastLocalMedia.resolveResource(requestPath: String): LocalMediaResource? {
    // For example "seg/001.ts?t=5#x" becomes "seg/001.ts".
    val normalizedPath = requestPath.substringBefore('?')
        .substringBefore('#')
    if (!normalizedPath.isSafeVirtualPath()) return null

    return when (this) {
        is CastLocalMedia.File -> {
            // A File item exposes exactly one path, so any other name is not found.
            if (normalizedPath != virtualPath) return null
            LocalMediaResource(
                path = path,
                mediaCrypto = mediaCrypto,
                contentType = mimeType,
            )
        }

        is CastLocalMedia.Hls -> {
            // The fixed name maps to playlistPath whatever that file is really called.
            val targetPath = if (normalizedPath == "playlist.m3u8") {
                playlistPath
            } else {
                // Other names resolve under the playlist's directory, so "seg/001.ts" with a
                // playlist in /m gives /m/seg/001.ts; a playlist with no parent serves nothing
                // else.
                val directory = playlistPath.parent ?: return null
                Path(directory, normalizedPath)
            }
            LocalMediaResource(
                path = targetPath,
                mediaCrypto = mediaCrypto,
                contentType = normalizedPath.inferLocalContentType(),
            )
        }
    }
}

private fun String.isSafeVirtualPath(): Boolean {
    // Rejects blank, absolute or backslash-rooted paths and any colon, such as a drive or scheme
    // prefix.
    if (isBlank() || startsWith('/') || startsWith('\\') || contains(':')) return false
    // Splits on both separators, so "a//b" fails on its empty part and "x/../y" fails on "..".
    return split('/', '\\').all { component ->
        component.isNotBlank() && component != "." && component != ".."
    }
}

private fun String.inferLocalContentType(): String {
    // Encrypted names are typed by their inner extension, so "001.ts.enc" gives video/mp2t; this
    // suffix check is case-sensitive, unlike the ones below.
    val name = removeSuffix(".enc")
    return when {
        name.endsWith(".m3u8", ignoreCase = true) -> "application/vnd.apple.mpegurl"
        name.endsWith(".ts", ignoreCase = true) -> "video/mp2t"
        name.endsWith(".mp4", ignoreCase = true) -> "video/mp4"
        name.endsWith(".m4v", ignoreCase = true) -> "video/mp4"
        name.endsWith(".mkv", ignoreCase = true) -> "video/x-matroska"
        name.endsWith(".webm", ignoreCase = true) -> "video/webm"
        name.endsWith(".mov", ignoreCase = true) -> "video/quicktime"
        name.endsWith(".avi", ignoreCase = true) -> "video/x-msvideo"
        name.endsWith(".mp3", ignoreCase = true) -> "audio/mpeg"
        else -> "application/octet-stream"
    }
}

/**
 * Hls media is always typed as a playlist here, matching inferLocalContentType for ".m3u8".
 */
internal fun CastLocalMedia.mimeType(): String = when (this) {
    is CastLocalMedia.File -> mimeType
    is CastLocalMedia.Hls -> "application/vnd.apple.mpegurl"
}

internal fun CastLocalMedia.virtualPath(): String = when (this) {
    is CastLocalMedia.File -> virtualPath
    is CastLocalMedia.Hls -> "playlist.m3u8"
}
