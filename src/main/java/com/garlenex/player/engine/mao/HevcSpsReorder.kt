package com.garlenex.player.engine.mao

object HevcSpsReorder {

    /**
     * Returns the reorder depth in frames from the first SPS in csd0, clamped to 0..16. Returns 0
     * when no SPS is found.
     */
    fun reorderFrames(csd0: ByteArray): Int {
        val fields = fields(csd0) ?: return 0
        val latencyIncreasePlus1 = fields.latencyIncreasePlus1
        // A latency value of -1 means it was never read, so only the buffering depth is used.
        val frames = if (latencyIncreasePlus1 >= 0) {
            // Example: numReorderPics 2 and latencyIncreasePlus1 3 give max(2, 4) = 4. With
            // decPicBufferingMinus1 3 the result becomes 3.
            val reorder = if (latencyIncreasePlus1 != 0)
                maxOf(fields.numReorderPics, fields.numReorderPics + latencyIncreasePlus1 - 1)
            else fields.numReorderPics
            reorder.coerceAtMost(fields.decPicBufferingMinus1)
        } else {
            // The buffering depth may also be -1 when parsing stopped early, so it is raised to 0.
            fields.decPicBufferingMinus1.coerceAtLeast(0)
        }
        return frames.coerceIn(0, 16)
    }

    /**
     * Parses up to the sub-layer ordering info. Returns null only when there is no SPS; otherwise
     * any field not reached stays -1.
     */
    internal fun fields(csd0: ByteArray?): Fields? {
        val rbsp = firstSpsRbsp(csd0) ?: return null
        val r = AvcSpsReorder.BitReader(rbsp)
        var decPicBufferingMinus1 = -1
        var numReorderPics = -1
        var latencyIncreasePlus1 = -1
        try {
            // Skips the parameter set id, reads max_sub_layers_minus1 (0..7), then skips the
            // nesting flag.
            r.u(4)
            val maxSubLayersMinus1 = r.u(3)
            r.u(1)
            skipProfileTierLevel(r, maxSubLayersMinus1)
            r.ue()
            // chroma_format_idc == 3 时带 separate_colour_plane_flag
            if (r.ue() == 3) r.u(1)
            r.ue()
            r.ue()
            // conformance_window 的四个偏移
            if (r.u(1) == 1) {
                repeat(4) { r.ue() }
            }
            // Bit depths and the POC lsb length, read only to advance the reader.
            r.ue()
            r.ue()
            r.ue()
            // sub_layer_ordering_info_present_flag 为 0 时只有最高子层的值
            val firstSubLayer = if (r.u(1) == 1) 0 else maxSubLayersMinus1
            for (i in firstSubLayer..maxSubLayersMinus1) {
                // 读取中途失败时，本子层尚未读到的值保持 -1
                numReorderPics = -1
                latencyIncreasePlus1 = -1
                // decPicBufferingMinus1 is not reset, so if this read fails it keeps the previous
                // sub-layer's value.
                decPicBufferingMinus1 = r.ue()
                numReorderPics = r.ue()
                latencyIncreasePlus1 = r.ue()
            }
        } catch (_: Throwable) {
            // 解析失败时返回已读到的值
        }
        return Fields(decPicBufferingMinus1, numReorderPics, latencyIncreasePlus1)
    }

    /**
     * Reads profile, tier, level and luma bit depth. Any parse failure returns null rather than
     * partial values.
     */
    internal fun profile(csd0: ByteArray?): VideoDecoderCaps.SpsProfile? {
        val rbsp = firstSpsRbsp(csd0) ?: return null
        val r = AvcSpsReorder.BitReader(rbsp)
        return try {
            r.u(4)
            val maxSubLayersMinus1 = r.u(3)
            r.u(1)
            r.u(2)
            val tierFlag = r.u(1) == 1
            var profileIdc = r.u(5)
            // The 32 compatibility flags are read as two 16-bit halves. Flag j is bit 31 - j; e.g.
            // 0x20000000 has only flag 2 set.
            val compatibilityFlags = (r.u(16).toLong() shl 16) or r.u(16).toLong()
            // profile_idc 为 0 时取兼容标志中第一个置位的 profile
            if (profileIdc == 0) {
                profileIdc = (1..31).firstOrNull { j -> (compatibilityFlags shr (31 - j) and 1L) == 1L } ?: 0
            }
            // Skips 48 constraint and reserved bits. With the 40 bits before it, this covers the
            // same 88 bits that skipProfileTierLevel skips.
            skipBits(r, 48)
            val levelIdc = r.u(8)
            skipSubLayers(r, maxSubLayersMinus1)
            r.ue()
            if (r.ue() == 3) r.u(1)
            r.ue()
            r.ue()
            if (r.u(1) == 1) {
                repeat(4) { r.ue() }
            }
            // Luma bit depth is stored minus 8, so a coded 2 gives 10.
            val bitDepth = r.ue() + 8
            VideoDecoderCaps.SpsProfile(VideoDecoderCaps.Codec.HEVC, profileIdc, levelIdc, bitDepth, tierFlag, 0)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Picks which layout to try first. The other layout is tried as a fallback whenever the first
     * finds nothing.
     */
    private fun firstSpsRbsp(buffer: ByteArray?): ByteArray? {
        if (buffer == null) return null
        // 非 hvcC 结构时先按 Annex B 查找
        return if (hvcCBoxBase(buffer) != 8 && (buffer.isEmpty() || buffer[0].toInt() != 1)) {
            annexBSpsRbsp(buffer) ?: hvcCSpsRbsp(buffer)
        } else {
            hvcCSpsRbsp(buffer) ?: annexBSpsRbsp(buffer)
        }
    }

    /**
     * Scans for a 00 00 01 start code; a four-byte 00 00 00 01 code is matched one byte later. The
     * pos + 4 bound keeps the NAL header bytes in range.
     */
    private fun annexBSpsRbsp(buffer: ByteArray): ByteArray? {
        var pos = 0
        while (pos + 4 < buffer.size) {
            if (buffer[pos].toInt() == 0 && buffer[pos + 1].toInt() == 0 && buffer[pos + 2].toInt() == 1) {
                val headerPos = pos + 3
                // NAL 类型 33 为 SPS
                if ((buffer[headerPos].toInt() shr 1 and 0x3f) == 33) {
                    // Skips the start code and the 2-byte NAL header.
                    pos += 5
                    var end = pos
                    var next: Int
                    while (true) {
                        next = end + 2
                        if (next >= buffer.size) break
                        // The payload ends before the next 00 00 00 or 00 00 01. If there is none,
                        // it runs to the end of the buffer.
                        if (buffer[end].toInt() == 0 && buffer[end + 1].toInt() == 0) {
                            val b = buffer[next].toInt()
                            if (b == 1 || b == 0) break
                        }
                        end++
                    }
                    val payloadEnd = if (next >= buffer.size) buffer.size else end
                    return AvcSpsReorder.unescape(buffer, pos, payloadEnd)
                }
                pos = headerPos
                continue
            }
            pos++
        }
        return null
    }

    /**
     * Walks the hvcC arrays: version byte 1 at base, array count at base + 22, first array at base
     * + 23.
     */
    private fun hvcCSpsRbsp(buffer: ByteArray): ByteArray? {
        val base = hvcCBoxBase(buffer)
        var offset = base + 23
        if (buffer.size >= offset && buffer[base].toInt() == 1) {
            val numArrays = buffer[base + 22].toInt() and 0xff
            for (arrayIndex in 0 until numArrays) {
                var pos = offset + 3
                // Each array needs its type byte and 2-byte NALU count; truncated input returns
                // null.
                if (pos > buffer.size) return null
                val nalType = buffer[offset].toInt() and 0x3f
                val numNalus = u16(buffer, offset + 1)
                for (naluIndex in 0 until numNalus) {
                    val dataStart = pos + 2
                    if (dataStart > buffer.size) return null
                    val naluLength = u16(buffer, pos)
                    val next = dataStart + naluLength
                    // A declared length past the buffer is clamped so the copy stays in range.
                    val end = minOf(next, buffer.size)
                    // A length of 2 or less holds nothing beyond the NAL header.
                    if (nalType == 33 && naluLength > 2) {
                        // 跳过 2 字节长度和 2 字节 NAL 头
                        val payloadStart = pos + 4
                        if (end > payloadStart) return AvcSpsReorder.unescape(buffer, payloadStart, end)
                    }
                    pos = next
                }
                offset = pos
            }
        }
        return null
    }

    /**
     * Big-endian unsigned 16-bit read. The caller must ensure offset + 1 is in range.
     */
    private fun u16(buffer: ByteArray, offset: Int): Int =
        ((buffer[offset].toInt() and 0xff) shl 8) or (buffer[offset + 1].toInt() and 0xff)

    /**
     * Skips 88 bits of general profile, then the general level, then the sub-layer entries. This
     * layout must match [profile].
     */
    private fun skipProfileTierLevel(r: AvcSpsReorder.BitReader, maxSubLayersMinus1: Int) {
        skipBits(r, 88)
        r.u(8)
        skipSubLayers(r, maxSubLayersMinus1)
    }

    private fun skipSubLayers(r: AvcSpsReorder.BitReader, maxSubLayersMinus1: Int) {
        val subLayerProfilePresent = BooleanArray(maxSubLayersMinus1)
        val subLayerLevelPresent = BooleanArray(maxSubLayersMinus1)
        for (i in 0 until maxSubLayersMinus1) {
            subLayerProfilePresent[i] = r.u(1) == 1
            subLayerLevelPresent[i] = r.u(1) == 1
        }
        // Pads the sub-layer flag pairs to 16 bits. For example, maxSubLayersMinus1 2 gives
        // two flag pairs plus six reserved pairs.
        if (maxSubLayersMinus1 > 0) {
            repeat(8 - maxSubLayersMinus1) { r.u(2) }
        }
        for (i in 0 until maxSubLayersMinus1) {
            if (subLayerProfilePresent[i]) skipBits(r, 88)
            if (subLayerLevelPresent[i]) r.u(8)
        }
    }

    /**
     * Reads at most 16 bits at a time. For example, 88 bits become five 16-bit reads and one 8-bit
     * read.
     */
    private fun skipBits(r: AvcSpsReorder.BitReader, n: Int) {
        var left = n
        while (left > 0) {
            val chunk = minOf(left, 16)
            r.u(chunk)
            left -= chunk
        }
    }

    // 以 "hvcC" 盒头开头时记录从第 8 字节开始
    private fun hvcCBoxBase(buffer: ByteArray): Int =
        if (buffer.size >= 8 && buffer[4].toInt() == 104 && buffer[5].toInt() == 118 &&
            buffer[6].toInt() == 99 && buffer[7].toInt() == 67
        ) 8 else 0

    data class Fields(
        val decPicBufferingMinus1: Int,
        val numReorderPics: Int,
        val latencyIncreasePlus1: Int,
    )
}
