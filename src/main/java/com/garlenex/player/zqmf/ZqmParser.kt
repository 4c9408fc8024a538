package com.garlenex.player.zqmf

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ZQMF index file parser — byte-level format.
 *
 * Binary layout:
 *   [0..28]          Header  (29 bytes)
 *   [29..29+N*11-1]  Variant table (N × 11 bytes)
 *   [29+N*11..]      Segment index  (M × 11 bytes, where M = segmentCount)
 *   [.. - 32]        String pool
 *   [last 32 bytes]  Signature
 */
object ZqmParser {

    private val MAGIC = "ZQMF".toByteArray(Charsets.UTF_8)

    /**
     * Parse a raw ZQMF binary blob into a [ZqmIndex].
     *
     * @throws InvalidFormatException if magic bytes are wrong or data is truncated.
     */
    fun parse(data: ByteArray): ZqmIndex {
        // The smallest valid input is a 29-byte header plus the 32-byte signature, with no
        // variants, segments or string pool.
        if (data.size < 29 + 32) {
            throw InvalidFormatException("Data too short: ${data.size} bytes")
        }

        // Every multi-byte field is big-endian. For example, the segment count bytes 0x01 0x02
        // read as 258.
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)

        // --- Header (29 bytes) ---
        val magic = ByteArray(4)
        buf.get(magic)
        if (!magic.contentEquals(MAGIC)) {
            throw InvalidFormatException("Invalid magic: ${String(magic, Charsets.UTF_8)}")
        }
        val version = buf.get().toInt() and 0xFF
        val flags = buf.get().toInt() and 0xFF
        val channelId = ByteArray(16)
        buf.get(channelId)
        // The field is an unsigned 32-bit value, so it is widened to Long to keep values above
        // Int.MAX_VALUE positive.
        val duration = buf.int.toLong() and 0xFFFF_FFFFL   // unsigned
        val segmentCount = buf.short.toInt() and 0xFFFF     // unsigned
        val variantCount = buf.get().toInt() and 0xFF

        // Variant and segment records are both 11 bytes. For example, 2 variants end at 51, and 3
        // segments then end at 84, so the input needs at least 116 bytes. The largest counts (255
        // and 65535) still fit in Int.
        val expectedHeaderEnd = 29 + variantCount * 11
        val expectedSegEnd = expectedHeaderEnd + segmentCount * 11

        // This check guarantees the unchecked relative reads below cannot run past the signature.
        if (data.size < expectedSegEnd + 32) {
            throw InvalidFormatException(
                "Data too short for $variantCount variants and $segmentCount segments"
            )
        }

        // --- Variant table ---
        val variants = ArrayList<ZqmVariant>(variantCount)
        for (i in 0 until variantCount) {
            variants.add(
                ZqmVariant(
                    bitrate = buf.int,
                    width = buf.short.toInt() and 0xFFFF,
                    height = buf.short.toInt() and 0xFFFF,
                    codec = ZqmVariant.Codec.fromId(buf.get().toInt() and 0xFF),
                    segStartIndex = buf.short.toInt() and 0xFFFF,
                )
            )
        }

        // --- Segment index (fixed-size records) ---
        // Collect raw entries first; resolve URLs after string pool is available.
        data class RawSegment(
            val variantIndex: Int,
            val urlOffset: Int,
            val size: Int,
            val durationMs: Int,
        )
        val rawSegments = ArrayList<RawSegment>(segmentCount)
        // Segment records must all be read first, because the string pool starts wherever the
        // buffer position ends up.
        for (i in 0 until segmentCount) {
            val variantIndex = buf.get().toInt() and 0xFF
            val urlOffset = buf.int
            val size = buf.int
            /**
             * The unsigned centisecond value becomes milliseconds. For example, 250 gives 2500 ms,
             * and the maximum is 655350 ms.
             */
            val durationCentisec = buf.short.toInt() and 0xFFFF
            rawSegments.add(
                RawSegment(
                    variantIndex = variantIndex,
                    urlOffset = urlOffset,
                    size = size,
                    durationMs = durationCentisec * 10,
                )
            )
        }

        // --- String pool ---
        val strPoolStart = buf.position()
        val strPoolEnd = data.size - 32
        // The pool excludes the signature, so URLs never take bytes from it. The pool may be
        // empty.
        val stringPool = data.copyOfRange(strPoolStart, strPoolEnd)

        val segments = ArrayList<ZqmSegment>(rawSegments.size)
        for (raw in rawSegments) {
            // An offset read as negative (raw value above 0x7FFFFFFF) is rejected here. An offset
            // equal to the pool size passes and yields an empty URL.
            if (raw.urlOffset < 0 || raw.urlOffset > stringPool.size) {
                throw InvalidFormatException(
                    "URL offset ${raw.urlOffset} out of string pool bounds (${stringPool.size} bytes)"
                )
            }
            // URL is null-terminated in the string pool starting at urlOffset
            val endIdx = indexOf(stringPool, 0, raw.urlOffset)
            // If no zero byte follows the offset, the URL runs to the end of the pool.
            val urlBytes = if (endIdx >= 0) {
                stringPool.copyOfRange(raw.urlOffset, endIdx)
            } else {
                stringPool.copyOfRange(raw.urlOffset, stringPool.size)
            }
            segments.add(
                ZqmSegment(
                    variantIndex = raw.variantIndex,
                    url = String(urlBytes, Charsets.UTF_8),
                    size = raw.size,
                    durationMs = raw.durationMs,
                )
            )
        }

        // --- Signature (last 32 bytes) ---
        val signature = data.copyOfRange(data.size - 32, data.size)

        return ZqmIndex(
            version = version,
            flags = flags,
            keyId = channelId,
            durationMs = duration,
            variants = variants,
            segments = segments,
            hmacSignature = signature,
        )
    }

    /** Find the index of the first [value] byte starting from [startIndex], or -1. */
    private fun indexOf(bs: ByteArray, value: Byte, startIndex: Int): Int {
        for (i in startIndex until bs.size) {
            if (bs[i] == value) return i
        }
        return -1
    }

    /** Thrown when the binary data does not conform to the ZQMF format. */
    class InvalidFormatException(message: String) : RuntimeException(message)
}
