package com.garlenex.player.engine.mao;

import androidx.compose.runtime.internal.StabilityInferred;

import com.garlenex.player.engine.VideoDecoderCaps;

import kotlin.ranges.RangesKt;

@StabilityInferred(parameters = 1)
public final class HevcSpsReorder {
    @org.jetbrains.annotations.NotNull()
    public static final com.garlenex.player.engine.mao.HevcSpsReorder INSTANCE = new HevcSpsReorder();
    
    private HevcSpsReorder() {
        super();
    }
    
    /**
     * Returns the reorder depth in frames from the first SPS in csd0, clamped to 0..16. Returns 0
     * when no SPS is found.
     */
    public final int reorderFrames(@org.jetbrains.annotations.NotNull()
    byte[] csd0) {
        Fields fields = fields$engine_release(csd0);
        if (fields == null) {
            return 0;
        }
        int latencyIncreasePlus1 = fields.getLatencyIncreasePlus1();
        int frames;
        // A latency value of -1 means it was never read, so only the buffering depth is used.
        if (latencyIncreasePlus1 >= 0) {
            // Example: numReorderPics 2 and latencyIncreasePlus1 3 give max(2, 4) = 4. With
            // decPicBufferingMinus1 3 the result becomes 3.
            int reorder = latencyIncreasePlus1 != 0
                    ? Math.max(fields.getNumReorderPics(), fields.getNumReorderPics() + latencyIncreasePlus1 - 1)
                    : fields.getNumReorderPics();
            frames = RangesKt.coerceAtMost(reorder, fields.getDecPicBufferingMinus1());
        } else {
            // The buffering depth may also be -1 when parsing stopped early, so it is raised to 0.
            frames = RangesKt.coerceAtLeast(fields.getDecPicBufferingMinus1(), 0);
        }
        return RangesKt.coerceIn(frames, 0, 16);
    }
    
    /**
     * Parses up to the sub-layer ordering info. Returns null only when there is no SPS; otherwise
     * any field not reached stays -1.
     */
    @org.jetbrains.annotations.Nullable()
    public final com.garlenex.player.engine.mao.HevcSpsReorder.Fields fields$engine_release(@org.jetbrains.annotations.Nullable()
    byte[] csd0) {
        byte[] rbsp = firstSpsRbsp(csd0);
        if (rbsp == null) {
            return null;
        }
        AvcSpsReorder.BitReader r = new AvcSpsReorder.BitReader(rbsp);
        int decPicBufferingMinus1 = -1;
        int numReorderPics = -1;
        int latencyIncreasePlus1 = -1;
        try {
            // Skips the parameter set id, reads max_sub_layers_minus1 (0..7), then skips the
            // nesting flag.
            r.u(4);
            int maxSubLayersMinus1 = r.u(3);
            r.u(1);
            skipProfileTierLevel(r, maxSubLayersMinus1);
            r.ue();
            // chroma_format_idc == 3 时带 separate_colour_plane_flag
            if (r.ue() == 3) {
                r.u(1);
            }
            r.ue();
            r.ue();
            // conformance_window 的四个偏移
            if (r.u(1) == 1) {
                for (int i = 0; i < 4; i++) {
                    r.ue();
                }
            }
            // Bit depths and the POC lsb length, read only to advance the reader.
            r.ue();
            r.ue();
            r.ue();
            // sub_layer_ordering_info_present_flag 为 0 时只有最高子层的值
            int firstSubLayer = r.u(1) == 1 ? 0 : maxSubLayersMinus1;
            for (int i = firstSubLayer; i <= maxSubLayersMinus1; i++) {
                // 读取中途失败时，本子层尚未读到的值保持 -1
                numReorderPics = -1;
                latencyIncreasePlus1 = -1;
                // decPicBufferingMinus1 is not reset, so if this read fails it keeps the previous
                // sub-layer's value.
                decPicBufferingMinus1 = r.ue();
                numReorderPics = r.ue();
                latencyIncreasePlus1 = r.ue();
            }
        } catch (Throwable ignored) {
            // 解析失败时返回已读到的值
        }
        return new Fields(decPicBufferingMinus1, numReorderPics, latencyIncreasePlus1);
    }
    
    /**
     * Reads profile, tier, level and luma bit depth. Any parse failure returns null rather than
     * partial values.
     */
    @org.jetbrains.annotations.Nullable()
    public final com.garlenex.player.engine.VideoDecoderCaps.SpsProfile profile$engine_release(@org.jetbrains.annotations.Nullable()
    byte[] csd0) {
        byte[] rbsp = firstSpsRbsp(csd0);
        if (rbsp == null) {
            return null;
        }
        AvcSpsReorder.BitReader r = new AvcSpsReorder.BitReader(rbsp);
        try {
            r.u(4);
            int maxSubLayersMinus1 = r.u(3);
            r.u(1);
            r.u(2);
            boolean tierFlag = r.u(1) == 1;
            int profileIdc = r.u(5);
            // The 32 compatibility flags are read as two 16-bit halves. Flag j is bit 31 - j; e.g.
            // 0x20000000 has only flag 2 set.
            long compatibilityFlags = (long) r.u(16) << 16 | r.u(16);
            // profile_idc 为 0 时取兼容标志中第一个置位的 profile
            if (profileIdc == 0) {
                int compatibleProfile = 0;
                for (int j = 1; j <= 31; j++) {
                    if ((compatibilityFlags >> 31 - j & 1L) == 1L) {
                        compatibleProfile = j;
                        break;
                    }
                }
                profileIdc = compatibleProfile;
            }
            // Skips 48 constraint and reserved bits. With the 40 bits before it, this covers the
            // same 88 bits that skipProfileTierLevel skips.
            skipBits(r, 48);
            int levelIdc = r.u(8);
            boolean[] subLayerProfilePresent = new boolean[maxSubLayersMinus1];
            boolean[] subLayerLevelPresent = new boolean[maxSubLayersMinus1];
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                subLayerProfilePresent[i] = r.u(1) == 1;
                subLayerLevelPresent[i] = r.u(1) == 1;
            }
            // Pads the sub-layer flag pairs to 16 bits. For example, maxSubLayersMinus1 2 gives
            // two flag pairs plus six reserved pairs.
            if (maxSubLayersMinus1 > 0) {
                int reservedCount = 8 - maxSubLayersMinus1;
                for (int i = 0; i < reservedCount; i++) {
                    r.u(2);
                }
            }
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                if (subLayerProfilePresent[i]) {
                    skipBits(r, 88);
                }
                if (subLayerLevelPresent[i]) {
                    r.u(8);
                }
            }
            r.ue();
            if (r.ue() == 3) {
                r.u(1);
            }
            r.ue();
            r.ue();
            if (r.u(1) == 1) {
                for (int i = 0; i < 4; i++) {
                    r.ue();
                }
            }
            // Luma bit depth is stored minus 8, so a coded 2 gives 10.
            int bitDepth = r.ue() + 8;
            return new VideoDecoderCaps.SpsProfile(VideoDecoderCaps.Codec.HEVC, profileIdc, levelIdc, bitDepth, tierFlag, 0);
        } catch (Throwable e) {
            return null;
        }
    }
    
    /**
     * Picks which layout to try first. The other layout is tried as a fallback whenever the first
     * finds nothing.
     */
    private final byte[] firstSpsRbsp(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        // 非 hvcC 结构时先按 Annex B 查找
        if (hvcCBoxBase(buffer) != 8 && (buffer.length == 0 || buffer[0] != 1)) {
            byte[] rbsp = annexBSpsRbsp(buffer);
            if (rbsp == null) {
                return hvcCSpsRbsp(buffer);
            }
            return rbsp;
        }
        byte[] rbsp = hvcCSpsRbsp(buffer);
        if (rbsp == null) {
            return annexBSpsRbsp(buffer);
        }
        return rbsp;
    }
    
    /**
     * Scans for a 00 00 01 start code; a four-byte 00 00 00 01 code is matched one byte later. The
     * pos + 4 bound keeps the NAL header bytes in range.
     */
    private final byte[] annexBSpsRbsp(byte[] buffer) {
        int pos = 0;
        while (pos + 4 < buffer.length) {
            if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1) {
                int headerPos = pos + 3;
                // NAL 类型 33 为 SPS
                if ((buffer[headerPos] >> 1 & 0x3f) == 33) {
                    // Skips the start code and the 2-byte NAL header.
                    pos += 5;
                    int end = pos;
                    int next;
                    while (true) {
                        next = end + 2;
                        if (next >= buffer.length) {
                            break;
                        }
                        // The payload ends before the next 00 00 00 or 00 00 01. If there is none,
                        // it runs to the end of the buffer.
                        if (buffer[end] == 0 && buffer[end + 1] == 0) {
                            byte b = buffer[next];
                            if (b == 1 || b == 0) {
                                break;
                            }
                        }
                        end++;
                    }
                    int payloadEnd = next >= buffer.length ? buffer.length : end;
                    return AvcSpsReorder.INSTANCE.unescape$engine_release(buffer, pos, payloadEnd);
                }
                pos = headerPos;
                continue;
            }
            pos++;
        }
        return null;
    }
    
    /**
     * Walks the hvcC arrays: version byte 1 at base, array count at base + 22, first array at base
     * + 23.
     */
    private final byte[] hvcCSpsRbsp(byte[] buffer) {
        int base = hvcCBoxBase(buffer);
        int offset = base + 23;
        if (buffer.length >= offset && buffer[base] == 1) {
            int numArrays = buffer[base + 22] & 0xff;
            for (int arrayIndex = 0; arrayIndex < numArrays; arrayIndex++) {
                int pos = offset + 3;
                // Each array needs its type byte and 2-byte NALU count; truncated input returns
                // null.
                if (pos > buffer.length) {
                    return null;
                }
                int nalType = buffer[offset] & 0x3f;
                int numNalus = u16(buffer, offset + 1);
                for (int naluIndex = 0; naluIndex < numNalus; naluIndex++) {
                    int dataStart = pos + 2;
                    if (dataStart > buffer.length) {
                        return null;
                    }
                    int naluLength = u16(buffer, pos);
                    int next = dataStart + naluLength;
                    // A declared length past the buffer is clamped so the copy stays in range.
                    int end = Math.min(next, buffer.length);
                    // A length of 2 or less holds nothing beyond the NAL header.
                    if (nalType == 33 && naluLength > 2) {
                        // 跳过 2 字节长度和 2 字节 NAL 头
                        int payloadStart = pos + 4;
                        if (end > payloadStart) {
                            return AvcSpsReorder.INSTANCE.unescape$engine_release(buffer, payloadStart, end);
                        }
                    }
                    pos = next;
                }
                offset = pos;
            }
        }
        return null;
    }
    
    /**
     * Big-endian unsigned 16-bit read. The caller must ensure offset + 1 is in range.
     */
    private static final int u16(byte[] buffer, int offset) {
        int high = (buffer[offset] & 0xff) << 8;
        return buffer[offset + 1] & 0xff | high;
    }
    
    /**
     * Skips 88 bits of general profile, then the general level, then the sub-layer entries. This
     * layout must match profile$engine_release.
     */
    private final void skipProfileTierLevel(com.garlenex.player.engine.mao.AvcSpsReorder.BitReader r, int maxSubLayersMinus1) {
        skipBits(r, 88);
        r.u(8);
        boolean[] subLayerProfilePresent = new boolean[maxSubLayersMinus1];
        boolean[] subLayerLevelPresent = new boolean[maxSubLayersMinus1];
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            subLayerProfilePresent[i] = r.u(1) == 1;
            subLayerLevelPresent[i] = r.u(1) == 1;
        }
        if (maxSubLayersMinus1 > 0) {
            int reservedCount = 8 - maxSubLayersMinus1;
            for (int i = 0; i < reservedCount; i++) {
                r.u(2);
            }
        }
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            if (subLayerProfilePresent[i]) {
                skipBits(r, 88);
            }
            if (subLayerLevelPresent[i]) {
                r.u(8);
            }
        }
    }
    
    /**
     * Reads at most 16 bits at a time. For example, 88 bits become five 16-bit reads and one 8-bit
     * read.
     */
    private final void skipBits(com.garlenex.player.engine.mao.AvcSpsReorder.BitReader r, int n) {
        int chunk;
        for (; n > 0; n -= chunk) {
            chunk = Math.min(n, 16);
            r.u(chunk);
        }
    }
    
    // 以 "hvcC" 盒头开头时记录从第 8 字节开始
    private final int hvcCBoxBase(byte[] buffer) {
        if (buffer.length >= 8 && buffer[4] == 104 && buffer[5] == 118 && buffer[6] == 99 && buffer[7] == 67) {
            return 8;
        }
        return 0;
    }
    
    @StabilityInferred(parameters = 1)
    public static final class Fields {
        private final int decPicBufferingMinus1;
        private final int numReorderPics;
        private final int latencyIncreasePlus1;
        
        public Fields(int decPicBufferingMinus1, int numReorderPics, int latencyIncreasePlus1) {
            super();
            this.decPicBufferingMinus1 = decPicBufferingMinus1;
            this.numReorderPics = numReorderPics;
            this.latencyIncreasePlus1 = latencyIncreasePlus1;
        }
        
        public final int getDecPicBufferingMinus1() {
            return decPicBufferingMinus1;
        }
        
        public final int getNumReorderPics() {
            return numReorderPics;
        }
        
        public final int getLatencyIncreasePlus1() {
            return latencyIncreasePlus1;
        }
        
        @java.lang.Override()
        public boolean equals(@org.jetbrains.annotations.Nullable()
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Fields)) {
                return false;
            }
            Fields fields = (Fields) other;
            if (decPicBufferingMinus1 != fields.decPicBufferingMinus1) {
                return false;
            }
            if (numReorderPics != fields.numReorderPics) {
                return false;
            }
            return latencyIncreasePlus1 == fields.latencyIncreasePlus1;
        }
        
        @java.lang.Override()
        public int hashCode() {
            return (Integer.hashCode(decPicBufferingMinus1) * 31 + Integer.hashCode(numReorderPics)) * 31
                    + Integer.hashCode(latencyIncreasePlus1);
        }
        
        @java.lang.Override()
        @org.jetbrains.annotations.NotNull()
        public java.lang.String toString() {
            return "Fields(decPicBufferingMinus1=" + decPicBufferingMinus1 + ", numReorderPics=" + numReorderPics
                    + ", latencyIncreasePlus1=" + latencyIncreasePlus1 + ")";
        }
    }
}
