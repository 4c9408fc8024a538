package com.yy.myuko.feature.videoplayer.prefetch

/**
 * Media cache key v3: file extensions whose URL paths are treated as stable media content and
 * therefore keyed by path rather than by the full (signed) URL.
 */
private val STABLE_MEDIA_EXTENSIONS = setOf(
    "mp4",
    "m4v",
    "m4a",
    "mov",
    "mkv",
    "webm",
    "flv",
    "ts",
    "m4s",
    "mp4s",
    "cmfv",
    "cmfa",
    "aac",
    "fmp4",
)

// Query parameters that define which bytes a segment request returns, and are therefore retained in
// stable media cache keys.
private val STABLE_MEDIA_QUERY_KEYS = setOf(
    "start",
    "end",
    "range",
    "bytes",
    "seq",
    "segment",
    "part",
    "index",
    "idx",
    "sn",
    "file",
    "fid",
    "vid",
)

/** True when the URL path ends in a file name whose extension is one of [STABLE_MEDIA_EXTENSIONS]
 * (compared case-insensitively). */
internal fun isStableMediaPath(path: String): Boolean {
    // Only the last segment is checked, so a dot in a directory name never qualifies. "a.b/seg" is
    // not media, and "x.MP4" is.
    val fileName = path.substringAfterLast('/')
    if (!fileName.contains('.')) return false
    // A trailing dot yields an empty extension, which is not in the set.
    return fileName.substringAfterLast('.').lowercase() in STABLE_MEDIA_EXTENSIONS
}

/**
 * Derives the cache key for [uri].
 *
 * When a [scope] is given and the URL is http(s) with a stable media path (see [isStableMediaPath]),
 * the key is `v3:m:<scope token>:g<group>:<path>[?<query>]`: the host is dropped, signed
 * timestamp/hash path segments are stripped, and only the [STABLE_MEDIA_QUERY_KEYS] parameters are
 * kept, sorted. Every other URL gets the per-exact-URL fallback `v3:<version>:<uri>`.
 */
@Suppress("MagicNumber") // scheme length arithmetic
internal fun mediaCacheKeyOf(
    uri: String,
    scope: MediaCacheScope?,
    group: Int,
    version: Long,
): String {
    // The version appears only in this form; media keys omit it, so changing the version never
    // changes them.
    val signedFallback = "v3:$version:$uri"
    if (scope == null) return signedFallback
    val schemeSeparator = uri.indexOf("://")
    // Rejects both a missing separator (-1) and an empty scheme such as "://x".
    if (schemeSeparator <= 0) return signedFallback
    val scheme = uri.substring(0, schemeSeparator).lowercase()
    if (scheme != "http" && scheme != "https") return signedFallback
    // 3 is the length of "://". The fragment is discarded before the path is located.
    val hostAndPath = uri.substring(schemeSeparator + 3).substringBefore('#')
    val slash = hostAndPath.indexOf('/')
    // No slash after the host means there is no path to key on.
    if (slash < 0) return signedFallback
    // Starts at '/', so the host is excluded from the key.
    val pathAndQuery = hostAndPath.substring(slash)
    val pathOnly = pathAndQuery.substringBefore('?')
    if (!isStableMediaPath(pathOnly)) return signedFallback
    // Keep only the byte-selecting query parameters, sorted so their order does not matter.
    val canonicalQuery = pathAndQuery.substringAfter('?', "")
        .split('&')
        .filter { it.isNotEmpty() && it.substringBefore('=').lowercase() in STABLE_MEDIA_QUERY_KEYS }
        .sorted()
        .joinToString("&")
    // Only the path is stripped. The retained query parameters keep their case and are sorted as
    // whole "name=value" strings.
    val pathKey = stripSignaturePathSegments(pathOnly)
    val queryForKey = if (canonicalQuery.isNotEmpty()) "?$canonicalQuery" else ""
    return "v3:m:${scope.token}:g$group:$pathKey$queryForKey"
}

/**
 * The lookahead requires a following segment, so the file name is never removed. For example,
 * "/123456789012/<32 hex>/a.ts" becomes "/a.ts".
 */
private val SIGNATURE_PATH_SEGMENT = Regex("""/\d{12}/[0-9a-fA-F]{32}(?=/)""")

/** Removes signed path segment pairs of the form `/<12 digits>/<32 hex chars>` that are followed by another segment. */
internal fun stripSignaturePathSegments(path: String): String =
    path.replace(SIGNATURE_PATH_SEGMENT, "")
