package com.yy.myuko.business.videodownload.protocol

/**
 * True only if the server started at the requested offset, stopped at the last byte, and sent
 * exactly that span. Example: offset 100, "bytes 100-499/500", length 400 gives true.
 */
internal fun isRangeClampedToEof(
    requested: ByteRange,
    contentLength: Long,
    contentRange: String?,
): Boolean {
    val spec = contentRange?.trim()?.removePrefix("bytes")?.trim() ?: return false
    val slash = spec.indexOf('/')
    // A missing or leading slash, as in "/500", means the header cannot be parsed.
    if (slash <= 0) return false
    val total = spec.substring(slash + 1).trim().toLongOrNull() ?: return false
    val span = spec.substring(0, slash)
    val dash = span.indexOf('-')
    if (dash <= 0) return false
    val first = span.substring(0, dash).trim().toLongOrNull() ?: return false
    val last = span.substring(dash + 1).trim().toLongOrNull() ?: return false
    return first == requested.offset &&
        last == total - 1 &&
        contentLength == last - first + 1
}

// An AES-128 key given as 32 ASCII hex characters is cut to its first 16 bytes.
internal fun normalizeNonStandardHlsKey(method: String?, rawKey: ByteArray): ByteArray {
    if (!method.equals("AES-128", ignoreCase = true) || rawKey.size != 32) return rawKey
    val hexOnly = rawKey.all { byte ->
        val char = byte.toInt().toChar()
        char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
    }
    return if (hexOnly) rawKey.copyOf(16) else rawKey
}
