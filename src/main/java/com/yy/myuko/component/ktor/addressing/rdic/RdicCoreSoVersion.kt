/*
 * Builds fingerprint strings for a shared library, caches them under a key of path, size and
 * sampled checksum, and finds library paths in a memory-maps listing.
 */
package com.yy.myuko.component.ktor.addressing.rdic

fun soFingerprintCacheKey(path: String, size: Long, sampledChecksum: Long): String =
    "$path|$size|$sampledChecksum"

fun soFingerprintOf(size: Long, crc32: Long): String {
    // The mask reads the CRC as unsigned 32 bits, so size 1024 and crc32 0xABC give
    // "1024-00000abc", and -1 gives "ffffffff".
    val hex = (crc32 and 0xffff_ffffL).toString(16).padStart(8, '0')
    return "$size-$hex"
}

/** Cached value is stored as "key\nfingerprint"; recomputed when the key differs or the value is empty. */
fun cachedSoFingerprint(
    key: String,
    read: () -> String?,
    write: (String) -> Unit,
    compute: () -> String,
): String {
    val cached = read()?.let { saved ->
        val sep = saved.indexOf('\n')
        if (sep > 0 && saved.substring(0, sep) == key) saved.substring(sep + 1).trim()
        else null
    }
    if (cached != null && cached.isNotEmpty()) return cached
    val fresh = compute()
    // An empty result is not stored, so the next call computes it again.
    if (fresh.isNotEmpty()) write("$key\n$fresh")
    return fresh
}

fun mappedFilePath(maps: String, fileName: String = "libzhuque.so"): String? {
    return maps.lineSequence().firstNotNullOfOrNull { line ->
        val idx = line.indexOf('/')
        if (idx < 0) return@firstNotNullOfOrNull null
        val path = line.substring(idx).trim()
        path.takeIf { it.endsWith("/$fileName") }
    }
}

fun mappedBaseApkPath(maps: String): String? = mappedFilePath(maps, "base.apk")
