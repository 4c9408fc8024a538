package com.garlenex.player.gif

import java.io.ByteArrayOutputStream

/**
 * GIF89a 编码器。
 *
 * 流程：
 * 1. MedianCut 全局调色板（所有帧共用一张）；
 * 2. NETSCAPE2.0 无限循环扩展；
 * 3. 每帧写 Graphic Control Extension（delay 为 centiseconds）+ 图像描述体；
 * 4. 像素映射到调色板索引后交给 LzwGif 做 LZW 编码。
 */
internal object GifEncoder {

    private fun writeLE16(bos: ByteArrayOutputStream, v: Int) {
        bos.write(v and 0xff)
        bos.write((v ushr 8) and 0xff)
    }

    /** 能容纳 colors 种颜色的最小位数 n（2^n >= colors），限定在 1..8 */
    internal fun colorTableBits(colors: Int): Int {
        var n = 1
        // Examples: 256 colours give 8 bits, 5 colours give 3, and 1 or 2 colours give 1.
        while ((1 shl n) < colors) n++
        return n.coerceIn(1, 8)
    }

    /**
     * 编码 GIF89a，只认 RGBA 字节。
     * @param frames 每帧 RGBA8888 字节组（size = width*height*4）
     * @param fps 帧率；每帧延迟 = 100 / fps 厘秒（fps 限定在 1..50，延迟至少 1）
     */
    fun encode(
        frames: List<ByteArray>,
        width: Int,
        height: Int,
        fps: Int,
    ): ByteArray {
        require(frames.isNotEmpty()) { "no frames to encode" }
        require(width > 0 && height > 0) { "bad size ${width}x$height" }
        val expected = width * height * 4
        frames.forEachIndexed { i, f ->
            require(f.size == expected) { "frame $i size ${f.size} != $expected" }
        }
        // Delay rounds down: fps 10 gives 10 cs, fps 30 gives 3 cs (30 ms, not 33), fps 50 gives 2
        // cs.
        val delayCs = (100 / fps.coerceIn(1, 50)).coerceAtLeast(1)

        // 全局调色板：从所有帧下采样聚类到 ≤ 256 色
        val palette = MedianCut.buildPalette(frames, width, height, 256)
        val colorCount = palette.size / 3
        val ctBits = colorTableBits(colorCount)

        val out = ByteArrayOutputStream()

        // 1. GIF89a 标头
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))

        // 2. LSD（逻辑屏幕描述）
        writeLE16(out, width)
        writeLE16(out, height)
        // 全局色表标志=1 + 色彩分辨率=ctBits-1 + 排序=0 + 色表位数=ctBits-1
        out.write(0x80 or ((ctBits - 1) shl 4) or (ctBits - 1))
        out.write(0) // 背景色索引
        out.write(0) // 像素长宽比（0=未指定）

        // 3. 全局调色板（按 ctBits 补齐）
        out.write(palette)
        val tableSize = 1 shl ctBits
        // The table must hold exactly 2^ctBits entries. Five colours give an 8-entry table, so 9
        // zero bytes are padded.
        val pad = tableSize * 3 - palette.size
        repeat(pad) { out.write(0) }

        // 4. NETSCAPE2.0 循环扩展
        out.write(0x21) // extension introducer
        out.write(0xFF) // application extension label
        out.write(11)   // block size
        out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        out.write(3)    // sub-block data size
        out.write(1)    // loop sub-block id
        writeLE16(out, 0) // loop count 0 = infinite
        out.write(0)    // block terminator

        // 5. 每帧编码
        for (frame in frames) {
            // Graphic Control Extension（GCE）
            out.write(0x21) // extension introducer
            out.write(0xF9) // GCE label
            out.write(4)    // block size
            // 处置方式=0 + 用户输入标志=0 + 透明色标志=0
            out.write(0)
            writeLE16(out, delayCs) // delay centiseconds
            out.write(0)    // transparent color idx（无透明色）
            out.write(0)    // block terminator

            // 图像描述体
            out.write(0x2C) // image separator
            writeLE16(out, 0)      // x offset
            writeLE16(out, 0)      // y offset
            writeLE16(out, width)  // image width
            writeLE16(out, height) // image height
            // 局部色表标志=0 + 隔行扫描=0 + 排序=0 + 保留=0 + size bits=0 → 0x00
            out.write(0x00)

            // LZW 块流
            val indexed = MedianCut.mapToIndices(frame, width, height, palette)
            // GIF LZW needs a minimum code size of at least 2, so a 2-colour table (ctBits 1)
            // still starts at 2.
            val minCodeSize = maxOf(2, ctBits)
            out.write(minCodeSize)
            LzwGif.encode(out, indexed, minCodeSize)
        }

        // 6. trailer
        out.write(0x3B)

        return out.toByteArray()
    }
}
