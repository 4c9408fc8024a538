/*
 * Builds a GIF palette of up to 256 colors from every frame by median cut, then maps each frame's
 * pixels to palette indices. buildPalette samples RGB values into one IntArray that all Box
 * objects share. Each split sorts a box's slice in place and then halves it. mapToIndices does a
 * nearest-color search for each distinct RGB value and caches the result. Alpha is read by neither
 * step.
 */
package com.garlenex.player.gif

/**
 * Median-cut 调色板聚类 + 像素→索引映射（GIF 用）。
 *
 * 在采样像素的 RGB 空间中反复取像素最多的可切盒，按最长通道排序后从中点对半分，
 * 取每盒均值作代表色。box = 半开 [from, to) 区间，标在共享的 pixels 数组里。
 */
internal object MedianCut {

    /** 像素盒；记录 [from, to) 区间内各通道的最小/最大值。 */
    class Box(val pixels: IntArray, val from: Int, val to: Int) {
        /**
         * These channel bounds stay 0 until shrink() runs; buildPalette calls shrink on every box
         * it creates.
         */
        var rMin: Int = 0
            private set
        var rMax: Int = 0
            private set
        var gMin: Int = 0
            private set
        var gMax: Int = 0
            private set
        var bMin: Int = 0
            private set
        var bMax: Int = 0
            private set

        /**
         * When spans are equal, R wins over G and G wins over B.
         */
        fun longestAxis(): Int {
            val rs = rMax - rMin
            val gs = gMax - gMin
            val bs = bMax - bMin
            return if (rs >= gs && rs >= bs) 0 else if (gs >= bs) 1 else 2
        }
        /**
         * The bounds start inverted (min 255, max 0), so each pixel can only tighten them. An
         * empty range would leave negative spans.
         */
        fun shrink() {
            rMin = 255; gMin = 255; bMin = 255
            rMax = 0; gMax = 0; bMax = 0
            for (i in from until to) {
                val p = pixels[i]
                val r = (p ushr 16) and 0xFF
                val g = (p ushr 8) and 0xFF
                val b = p and 0xFF
                if (r < rMin) rMin = r; if (r > rMax) rMax = r
                if (g < gMin) gMin = g; if (g > gMax) gMax = g
                if (b < bMin) bMin = b; if (b > bMax) bMax = b
            }
        }
        /** 盒内平均色；忽略 alpha（GIF 没 alpha）。空盒返回 0（后面过滤） */
        fun avg(): Int {
            // Long sums rule out overflow, since each channel adds up to 255 per pixel.
            var rs = 0L; var gs = 0L; var bs = 0L
            for (i in from until to) {
                val p = pixels[i]
                rs += ((p ushr 16) and 0xFF).toLong()
                gs += ((p ushr 8) and 0xFF).toLong()
                bs += (p and 0xFF).toLong()
            }
            // Dividing by at least 1 keeps an empty box from throwing; its average is 0, which is
            // black.
            val n = (to - from).coerceAtLeast(1).toLong()
            // Infix and/shl evaluate left to right, so each channel is masked before it is
            // shifted.
            return ((rs / n).toInt() and 0xFF shl 16) or
                   ((gs / n).toInt() and 0xFF shl 8) or
                   ((bs / n).toInt() and 0xFF)
        }
        fun count(): Int = to - from
    }

    /** 盒内最长通道的跨度 */
    private fun longestAxisSpan(box: Box): Int =
        maxOf(box.rMax - box.rMin, maxOf(box.gMax - box.gMin, box.bMax - box.bMin))

    /**
     * 将 pixels 的 [from, to) 区间按指定通道（0=R, 1=G, 2=B）升序重排：
     * 拷出、排序、再写回。
     */
    private fun sortRange(pixels: IntArray, from: Int, to: Int, axis: Int) {
        val shift = when (axis) { 0 -> 16; 1 -> 8; else -> 0 }
        // Each call copies and boxes the whole slice. Because sortedBy is stable, equal channel
        // values keep their current order.
        val tmp = pixels.copyOfRange(from, to).sortedBy { (it ushr shift) and 0xFF }
        for (j in tmp.indices) pixels[from + j] = tmp[j]
    }

    /**
     * 从多帧取采样像素，跑 median-cut 出调色板。
     * @param frames 帧数组，每帧 width*height*4 字节 RGBA
     * @param maxColors 调色板色数上限（限定在 2..256）
     * @return 每色 3 字节 RGB(顺序 R,G,B)，长度 = 3*max(2, 实际色数)；不足部分为 0。
     */
    fun buildPalette(
        frames: List<ByteArray>,
        width: Int,
        height: Int,
        maxColors: Int,
    ): ByteArray {
        // 采样：每帧约取 4096 个像素
        val sampled = ArrayList<Int>(minOf(frames.size * 4096, 200_000))
        val samplePerFrame = 4096
        for (frame in frames) {
            val total = width * height
            // For a 320×180 frame: 57600/4096 = 14, which takes indices 0,14,…,57596, or 4115
            // samples. Frames smaller than 4096 pixels are fully sampled.
            val stride = (total / samplePerFrame).coerceAtLeast(1)
            for (p in 0 until total step stride) {
                val off = p * 4
                val r = frame[off].toInt() and 0xFF
                val g = frame[off + 1].toInt() and 0xFF
                val b = frame[off + 2].toInt() and 0xFF
                sampled.add((r shl 16) or (g shl 8) or b)
            }
        }
        // This happens only with no frames or a zero-sized frame.
        if (sampled.isEmpty()) {
            // 无采样像素时返回两色全黑调色板
            return byteArrayOf(0, 0, 0, 0, 0, 0)
        }
        val pixels = sampled.toIntArray()
        // 基盒：全像素一份
        val boxes = ArrayList<Box>()
        boxes.add(Box(pixels, 0, pixels.size).also { it.shrink() })
        val limit = maxColors.coerceIn(2, 256)
        // 二分循环：每轮在可切盒中找像素最多的一个 + 最长轴排序 + 中点切
        while (boxes.size < limit) {
            // Only boxes with at least 2 pixels and some color spread are eligible. If none
            // remain, the loop stops early and the palette has fewer than limit colors.
            val candidate = boxes
                .filter { it.count() > 1 && longestAxisSpan(it) > 0 }
                .maxByOrNull { it.count() } ?: break
            val axis = candidate.longestAxis()
            // 在盒子内就地按 axis 排序（区间重排）
            sortRange(candidate.pixels, candidate.from, candidate.to, axis)
            // For from=0 and to=7, mid is 3, giving [0,3) and [3,7). A count above 1 keeps both
            // halves non-empty.
            val mid = (candidate.from + candidate.to) / 2
            val newBox1 = Box(candidate.pixels, candidate.from, mid).also { it.shrink() }
            val newBox2 = Box(candidate.pixels, mid, candidate.to).also { it.shrink() }
            // Box does not override equals, so this removes that exact instance.
            boxes.remove(candidate)
            boxes.add(newBox1)
            boxes.add(newBox2)
        }
        val outColors = boxes.filter { it.count() > 0 }.map { it.avg() }
        // The palette always has at least 2 entries. A single-color input gives that color plus a
        // black slot of zeros.
        val paletteArr = ByteArray(maxOf(2, outColors.size) * 3)
        for ((i, c) in outColors.withIndex()) {
            paletteArr[i * 3]     = ((c ushr 16) and 0xFF).toByte()  // R
            paletteArr[i * 3 + 1] = ((c ushr 8) and 0xFF).toByte()   // G
            paletteArr[i * 3 + 2] = (c and 0xFF).toByte()            // B
        }
        return paletteArr
    }

    /**
     * 把一帧 RGBA 映到调色板中 RGB 欧氏距离最近的颜色索引。
     */
    fun mapToIndices(
        frame: ByteArray,
        width: Int,
        height: Int,
        palette: ByteArray,
    ): ByteArray {
        val total = width * height
        val out = ByteArray(total)
        val n = palette.size / 3
        // 颜色（RGB 拼成的 int）→ 索引缓存
        val cache = HashMap<Int, Int>(1024)
        for (p in 0 until total) {
            val off = p * 4
            val r = frame[off].toInt() and 0xFF
            val g = frame[off + 1].toInt() and 0xFF
            val b = frame[off + 2].toInt() and 0xFF
            val key = (r shl 16) or (g shl 8) or b
            var idx = cache[key]
            if (idx == null) {
                var bestD = Int.MAX_VALUE
                var bestI = 0
                for (i in 0 until n) {
                    val pr = palette[i * 3].toInt() and 0xFF
                    val pg = palette[i * 3 + 1].toInt() and 0xFF
                    val pb = palette[i * 3 + 2].toInt() and 0xFF
                    val dR = r - pr
                    val dG = g - pg
                    val dB = b - pb
                    val d = dR * dR + dG * dG + dB * dB
                    // The strict < means ties go to the lowest index. An exact match (d == 0) ends
                    // the scan at once.
                    if (d < bestD) {
                        bestD = d
                        bestI = i
                        if (d == 0) break
                    }
                }
                idx = bestI
                cache[key] = bestI
            }
            // Indices up to 255 keep their low 8 bits, which is what the LZW coder receives.
            out[p] = idx.toByte()
        }
        return out
    }
}
