package com.garlenex.player.engine.mao

/**
 * Reads the AVC (H.264) sequence parameter set from codec-specific data (Annex B or avcC), and
 * holds the bit reader and emulation-prevention removal that [HevcSpsReorder] shares.
 */
object AvcSpsReorder {
    /** profile_idc values whose SPS carries chroma format and bit depth. */
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /** Profile, level, luma bit depth and constraint flags of the first SPS; null when none parses. */
    internal fun profile(csd0: ByteArray?): VideoDecoderCaps.SpsProfile? {
        val rbsp = firstSpsRbsp(csd0 ?: return null) ?: return null
        val r = BitReader(rbsp)
        return try {
            val profileIdc = r.u(8)
            val constraints = r.u(8)
            val levelIdc = r.u(8)
            r.ue()
            var bitDepth = 8
            if (profileIdc in HIGH_PROFILES) {
                if (r.ue() == 3) r.u(1)
                bitDepth = r.ue() + 8
            }
            VideoDecoderCaps.SpsProfile(VideoDecoderCaps.Codec.AVC, profileIdc, levelIdc, bitDepth, false, constraints)
        } catch (_: Throwable) {
            null
        }
    }

    /** The SPS payload after its 1-byte NAL header, from avcC or Annex B. */
    private fun firstSpsRbsp(buffer: ByteArray): ByteArray? {
        if (buffer.size >= 8 && buffer[0].toInt() == 1) {
            // avcC: version, profile, compat, level, length size, then numSPS and 16-bit lengths.
            val numSps = buffer[5].toInt() and 0x1f
            if (numSps > 0) {
                val len = ((buffer[6].toInt() and 0xff) shl 8) or (buffer[7].toInt() and 0xff)
                val end = minOf(8 + len, buffer.size)
                if (end > 9) return unescape(buffer, 9, end)
            }
            return null
        }
        var pos = 0
        while (pos + 3 < buffer.size) {
            if (buffer[pos].toInt() == 0 && buffer[pos + 1].toInt() == 0 && buffer[pos + 2].toInt() == 1) {
                val header = pos + 3
                if (buffer[header].toInt() and 0x1f == 7) {
                    val start = header + 1
                    var end = start
                    while (end + 2 < buffer.size &&
                        !(buffer[end].toInt() == 0 && buffer[end + 1].toInt() == 0 &&
                            (buffer[end + 2].toInt() == 1 || buffer[end + 2].toInt() == 0))
                    ) end++
                    if (end + 2 >= buffer.size) end = buffer.size
                    return unescape(buffer, start, end)
                }
                pos = header
                continue
            }
            pos++
        }
        return null
    }

    /** Copies [from] until [to], dropping each emulation-prevention 03 that follows 00 00. */
    internal fun unescape(buffer: ByteArray, from: Int, to: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream(to - from)
        var zeros = 0
        for (i in from until to) {
            val b = buffer[i].toInt() and 0xff
            if (zeros >= 2 && b == 3) {
                zeros = 0
                continue
            }
            out.write(b)
            zeros = if (b == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    /** MSB-first bit reader over an RBSP; reading past the end throws. */
    class BitReader(private val data: ByteArray) {
        private var bit = 0

        /** Reads [n] (0..32) bits as an unsigned value. */
        fun u(n: Int): Int {
            var v = 0
            repeat(n) {
                val byteIndex = bit ushr 3
                if (byteIndex >= data.size) throw IndexOutOfBoundsException("SPS ended")
                v = (v shl 1) or ((data[byteIndex].toInt() shr (7 - (bit and 7))) and 1)
                bit++
            }
            return v
        }

        /** Reads an unsigned Exp-Golomb code. */
        fun ue(): Int {
            var leadingZeros = 0
            while (u(1) == 0) {
                leadingZeros++
                if (leadingZeros > 31) throw IllegalStateException("bad Exp-Golomb code")
            }
            return (1 shl leadingZeros) - 1 + u(leadingZeros)
        }
    }
}
