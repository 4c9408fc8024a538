/*
 * Maps a playable item to local cast media. Plain local files become a file source with a display
 * name and a MIME type guessed from the extension. Local HLS keeps its playlist path, and remote
 * or cloud items give null.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.videoplayer.player.Playable

/**
 * Checks suffixes in order, ignoring case, so "clip.MKV" gives video/x-matroska. Unknown
 * extensions fall back to a generic binary type.
 */
private fun inferLocalContainerMimeType(fileName: String): String = when {
    fileName.endsWith(".mp4", ignoreCase = true) -> "video/mp4"
    fileName.endsWith(".m4v", ignoreCase = true) -> "video/mp4"
    fileName.endsWith(".mkv", ignoreCase = true) -> "video/x-matroska"
    fileName.endsWith(".webm", ignoreCase = true) -> "video/webm"
    fileName.endsWith(".mov", ignoreCase = true) -> "video/quicktime"
    fileName.endsWith(".avi", ignoreCase = true) -> "video/x-msvideo"
    fileName.endsWith(".flv", ignoreCase = true) -> "video/x-flv"
    fileName.endsWith(".ts", ignoreCase = true) -> "video/mp2t"
    fileName.endsWith(".mp3", ignoreCase = true) -> "audio/mpeg"
    else -> "application/octet-stream"
}

internal fun Playable.toCastLocalMediaOrNull(): CastLocalMedia? = when (this) {
    is Playable.Local -> {
        // Strips a trailing .enc so that "a.mp4.enc" still infers video/mp4. A name left blank,
        // such as ".enc", becomes "video", which maps to the binary fallback.
        val displayName = fsPath.name.removeSuffix(".enc").ifBlank { "video" }
        CastLocalMedia.File(
            path = fsPath,
            mediaCrypto = mediaCrypto,
            virtualPath = displayName,
            mimeType = inferLocalContainerMimeType(displayName),
        )
    }
    is Playable.LocalHls -> CastLocalMedia.Hls(
        playlistPath = playlistPath,
        mediaCrypto = mediaCrypto,
    )
    is Playable.Remote -> null
    is Playable.CloudVod -> null
}
