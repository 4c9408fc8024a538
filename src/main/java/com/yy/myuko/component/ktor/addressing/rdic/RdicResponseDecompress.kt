package com.yy.myuko.component.ktor.addressing.rdic

import com.yy.myuko.component.ktor.addressing.GarlenexSessionNativeLib
import com.yy.myuko.component.ktor.addressing.isGarlenexLoaded

/**
 * Whether [r] is the core's 502 reporting a failed L4 response decompress.
 */
fun isL4DecompressFailure(r: RdicResponse): Boolean =
    r.status == 502 && r.body.startsWith("L4 response decompress failed")

/**
 * Parses the core's [CoreDecompressSupport].
 *
 * Wire format:
 * - `ints[0]` bit 0 (`1`)  — core decompresses REQUEST bodies.
 * - `ints[0]` bit 1 (`2`)  — core decompresses RESPONSE bodies.
 * - remaining ints — algorithm bitmap, read as unsigned 32-bit values: the first word's bit 0 is
 *   deflate, bit 1 zstd; the words after it are the zstd dictionary ids.
 *
 * `null`, empty, or neither bit set → [CoreDecompressSupport.Unsupported].
 * An empty algorithm bitmap is still recorded as `Supported`.
 */
internal fun parseCoreCaps(ints: IntArray?): CoreDecompressSupport {
    if (ints == null || ints.isEmpty()) return CoreDecompressSupport.Unsupported
    // Bits are tested on the unsigned value, and bits above 1 are ignored.
    val bits = ints[0].toUInt()
    val reqDecompress = (bits and 1u) != 0u
    val respDecompress = (bits and 2u) != 0u
    if (!reqDecompress && !respDecompress) return CoreDecompressSupport.Unsupported
    // Reading through UInt keeps high-bit words non-negative, so -1 becomes 4294967295 rather than
    // -1.
    val algorithmBitmap = (1 until ints.size).map { ints[it].toUInt().toLong() }
    val algorithms = algorithmBitmap.firstOrNull() ?: 0L
    return CoreDecompressSupport.Supported(
        deflate = (algorithms and 1L) != 0L,
        zstd = (algorithms and 2L) != 0L,
        zstdDictIds = algorithmBitmap.drop(1),
    )
}

/** The core's decompress support; [CoreDecompressSupport.NoCore] while the native core is not loaded. */
internal fun probeCoreDecompressSupport(): CoreDecompressSupport =
    if (!isGarlenexLoaded()) CoreDecompressSupport.NoCore
    else parseCoreCaps(runCatching { GarlenexSessionNativeLib.nativeCoreCaps() }.getOrNull())
