package com.yy.myuko.feature.videoplayer.player

/**
 * True when [body] is NOT a usable manifest — an empty body (after a leading BOM and
 * whitespace), or a body whose path (`.m3u8`/`.m3u`) or mime (`mpegurl`) claims a playlist
 * but which neither starts with the #EXTM3U header nor contains an MPD.
 */
internal fun isInvalidManifest(body: String, path: String, mime: String): Boolean {
    // Only one BOM is removed, and only before trimming, so whitespace in front of a BOM leaves it
    // in place.
    val t = body.removePrefix("\uFEFF").trimStart()
    if (t.isEmpty()) return true
    // Case-sensitive and matched anywhere in the body, whereas the HLS header must come first.
    val isMpd = t.contains("<MPD")
    val isHls = t.startsWith("#EXTM3U")
    val claimsHls = path.endsWith(".m3u8", ignoreCase = true) ||
        path.endsWith(".m3u", ignoreCase = true) ||
        mime.contains("mpegurl", ignoreCase = true)
    // An unclaimed body such as HTML behind an ".mp4" path is never invalid unless empty.
    return claimsHls && !isHls && !isMpd
}

/**
 * True when [body], after a leading BOM and whitespace, begins with the #EXTM3U header.
 */
internal fun looksLikeHls(body: String): Boolean =
    stripManifestBom(body).trimStart().startsWith("#EXTM3U")

/** Removes a leading byte-order mark from a manifest body. */
internal fun stripManifestBom(body: String): String = body.removePrefix("\uFEFF")
