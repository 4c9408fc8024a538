/*
 * Changes the playback speed of interleaved 16-bit PCM without shifting its pitch. It cuts the
 * input into overlapping segments, slides each one within a seek range to where it best matches
 * the previous segment's tail, and cross-fades the two. configure must run first, because it sizes
 * every buffer and resets all state. queueInput appends whole frames and runs step for as long as
 * enough input is buffered, and output hands back and clears what has been produced so far.
 * queueEndOfStream aligns and flushes the leftover input and the held tail once, and
 * lastDrainTailFrames reports how many frames that flush produced.
 */
package com.garlenex.player.engine.mao

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * WSOLA（Waveform-Similarity Overlap-Add）变速引擎．
 *
 * 核心思想：
 *  - 按相似波形拼接原始 PCM 段、跳过或重复部分输入来改变速度，
 *    音高保持不变。
 *
 * 参数：
 *  - sequence：每段长度 S = rate×(90 − 50×norm)/1000（至少 2×O+1）
 *  - seek：最大搜索范围 K = rate×(20 − 5×norm)/1000
 *  - overlap：连接段长度 O = rate×8/1000
 *  - norm = (tempo − 0.5) / 1.5  ∈ [0, 1]
 *
 * 每段输出后按 `nominalSkip = (S−O)×tempo` 推进 inStart，小数部分累加到下一段。
 * 段间匹配以 mid 与候选窗的声道求和信号做归一化互相关。
 */
class WsolaSpeedProcessor : SpeedProcessor {

    data class Params(val sequenceFrames: Int, val seekFrames: Int, val overlapFrames: Int)

    companion object {
        /**
         * Worked example at 48000 Hz and speed 1.0: norm = 1/3, overlap = 384, sequence =
         * round(73.33×48) = 3520, seek = round(18.33×48) = 880. Speeds outside 0.5–2.0 are clamped
         * here, but configure still uses the raw speed for tempo.
         */
        fun params(sampleRate: Int, speed: Float): Params {
            val rate = sampleRate.coerceAtLeast(1)
            val norm = (speed.toDouble().coerceIn(0.5, 2.0) - 0.5) / 1.5
            val overlap = (Math.round(8.0 * rate / 1000.0).toInt()).coerceAtLeast(1)
            val sequence = (Math.round((90.0 - 50.0 * norm) * rate / 1000.0).toInt())
                .coerceAtLeast(overlap * 2 + 1)
            val seek = (Math.round((20.0 - 5.0 * norm) * rate / 1000.0).toInt()).coerceAtLeast(1)
            return Params(sequence, seek, overlap)
        }
    }

    private var channels = 1
    private var tempo = 1.0
    private var params = Params(1, 1, 1)
    private var nominalSkip = 0.0
    private var skipFract = 0.0

    // 未消费的输入样本（交错 Int16），[inStart, inEnd)
    private var inBuf = ShortArray(0)
    private var inStart = 0
    private var inEnd = 0
    // 上段末尾 overlap 帧（留待与下段交叉淡化），长度 = overlap×ch
    private var mid = ShortArray(0)
    private var haveMid = false
    // 待输出的交错 Int16 样本
    private var outBuf = ShortArray(0)
    private var outLen = 0
    private var outBytes = ByteBuffer.allocateDirect(0)
    private var totalInFrames = 0L
    private var totalOutFrames = 0L
    private var drainTail = 0
    private var eos = false
    // 搜索用的复用缓冲，避免每段分配
    private var monoWin = FloatArray(0)
    private var refMono = FloatArray(0)
    private var fadeIn = DoubleArray(0)

    override fun configure(sampleRate: Int, channels: Int, speed: Float) {
        this.channels = channels.coerceAtLeast(1)
        tempo = speed.toDouble()
        params = params(sampleRate, speed)
        // Each step emits seq − ov new frames and advances the input by tempo times that, so
        // output length is about input length / tempo. At speed 1.0 and 48 kHz this is 3136 frames
        // each way.
        nominalSkip = tempo * (params.sequenceFrames - params.overlapFrames)
        skipFract = 0.0
        inStart = 0
        inEnd = 0
        mid = ShortArray(params.overlapFrames * this.channels)
        haveMid = false
        outLen = 0
        totalInFrames = 0
        totalOutFrames = 0
        eos = false
        monoWin = FloatArray(params.seekFrames + params.overlapFrames)
        refMono = FloatArray(params.overlapFrames)
        // Raised-cosine ramp sampled at half-frame centres, rising from near 0 to near 1. The
        // previous tail gets weight 1 − w, so the two weights always sum to 1.
        fadeIn = DoubleArray(params.overlapFrames) { i ->
            0.5 - 0.5 * Math.cos(Math.PI * (i + 0.5) / params.overlapFrames)
        }
    }

    override fun queueInput(input: ByteBuffer) {
        // Reads through a duplicate, so the caller's position moves only once, below. Samples are
        // taken in native byte order.
        val shorts = input.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
        // Rounds down to whole frames; a trailing partial frame is dropped rather than kept for
        // the next call.
        val n = (shorts.remaining() / channels) * channels
        ensureIn(n)
        shorts.get(inBuf, inEnd, n)
        inEnd += n
        input.position(input.limit())
        totalInFrames += (n / channels).toLong()
        processAvailable()
    }

    override fun queueEndOfStream() {
        if (eos) return
        eos = true
        val ch = channels
        val ov = params.overlapFrames
        // Aligns the leftover input against the held tail only when more than ov frames remain.
        // The search is narrowed so that the window of range + ov frames stays inside the buffered
        // input.
        if (haveMid && (inEnd - inStart) / ch > ov) {
            val off = bestOffset(minOf(params.seekFrames, (inEnd - inStart) / ch - ov))
            inStart += off * ch
        }
        val remain = (inEnd - inStart) / ch
        if (haveMid && remain == 0) {
            // 输入消费完但 mid 段未写出：flush 整个 mid 段
            appendOut(mid, 0, ov * ch)
            totalOutFrames += ov
            drainTail = ov
        } else if (remain > 0) {
            // 把剩余输入与 mid 做最后一次交叉淡化，再一次性写出
            val fade = if (haveMid) minOf(ov, remain) else 0
            if (fade > 0) {
                ensureOut(fade * ch)
                for (i in 0 until fade) {
                    val w = if (fade == ov) fadeIn[i] else
                        0.5 - 0.5 * Math.cos(Math.PI * (i + 0.5) / fade)
                    for (c in 0 until ch) {
                        val mixed = mid[i * ch + c].toDouble() * (1.0 - w) +
                            inBuf[inStart + i * ch + c].toDouble() * w
                        outBuf[outLen++] = mixed.toInt().coerceIn(-32768, 32767).toShort()
                    }
                }
            }
            appendOut(inBuf, inStart + fade * ch, (remain - fade) * ch)
            totalOutFrames += remain.toLong()
            drainTail = remain
        } else {
            drainTail = 0
        }
        // Buffers are emptied, but eos stays set, so further calls here do nothing until configure
        // resets it.
        haveMid = false
        inStart = 0
        inEnd = 0
    }

    override fun lastDrainTailFrames(): Int = drainTail

    /**
     * The returned buffer is reused: the next call overwrites it. It holds outLen × 2 bytes
     * starting at position 0.
     */
    override fun output(): ByteBuffer {
        val bytes = outLen * 2
        if (outBytes.capacity() < bytes) {
            outBytes = ByteBuffer.allocateDirect(maxOf(bytes, outBytes.capacity() * 2))
                .order(ByteOrder.nativeOrder())
        }
        outBytes.clear()
        outBytes.order(ByteOrder.nativeOrder()).asShortBuffer().put(outBuf, 0, outLen)
        outBytes.limit(bytes)
        outLen = 0
        return outBytes
    }

    private fun ensureIn(n: Int) {
        if (inEnd + n <= inBuf.size) return
        val live = inEnd - inStart
        // Sliding the live samples to the front is preferred over allocating; otherwise the array
        // grows to at least double its size or 4096 shorts. Either way inStart ends at 0, so
        // indexes saved before the call are invalid.
        if (inStart > 0 && live + n <= inBuf.size) {
            System.arraycopy(inBuf, inStart, inBuf, 0, live)
        } else {
            val grown = ShortArray(maxOf(live + n, maxOf(inBuf.size * 2, 4096)))
            System.arraycopy(inBuf, inStart, grown, 0, live)
            inBuf = grown
        }
        inStart = 0
        inEnd = live
    }

    private fun ensureOut(n: Int) {
        if (outLen + n <= outBuf.size) return
        outBuf = outBuf.copyOf(maxOf(outLen + n, maxOf(outBuf.size * 2, 4096)))
    }

    private fun appendOut(ss: ShortArray, start: Int, count: Int) {
        if (count <= 0) return
        ensureOut(count); System.arraycopy(ss, start, outBuf, outLen, count); outLen += count
    }

    private fun intSkipNext(): Int = Math.floor(nominalSkip + skipFract).toInt()

    /**
     * A step needs a full segment plus the seek range for the search, or the whole skip when the
     * skip is larger. For example, at speed 2.0 and 48 kHz: seq 1920 + seek 720 = 2640, which is
     * less than the skip of 3072.
     */
    private fun requiredFrames(): Int =
        maxOf(intSkipNext(), params.sequenceFrames + params.seekFrames)

    private fun processAvailable() {
        while ((inEnd - inStart) / channels >= requiredFrames()) step()
    }

    private fun step() {
        val ch = channels
        val ov = params.overlapFrames
        val seq = params.sequenceFrames
        // The offset moves only where this segment is read from; the advance below is still
        // measured from inStart.
        val snapOff = if (haveMid) bestOffset() else 0
        val baseIn = inStart + snapOff * ch
        if (haveMid) {
            // 输出前 ov 帧：mid × (1−w) + input × w 交叉淡化
            ensureOut(ov * ch)
            for (i in 0 until ov) {
                val w = fadeIn[i]
                for (c in 0 until ch) {
                    val m = mid[i * ch + c].toDouble()
                    val x = inBuf[baseIn + i * ch + c].toDouble()
                    val out = m * (1.0 - w) + x * w
                    outBuf[outLen++] = out.toInt().coerceIn(-32768, 32767).toShort()
                }
            }
        } else {
            // The first segment has no tail to blend with, so its head is copied unchanged.
            appendOut(inBuf, baseIn, ov * ch)
        }
        // 中段直接拷贝 [ov, seq−ov)
        appendOut(inBuf, baseIn + ov * ch, (seq - ov * 2) * ch)
        // mid：input 的 [seq−ov, seq) 留作与下段交叉淡化
        System.arraycopy(inBuf, baseIn + (seq - ov) * ch, mid, 0, ov * ch)
        haveMid = true
        totalOutFrames += (seq - ov).toLong()
        // 按 nominalSkip 推进输入，小数部分累加到下一段
        val skipStep = nominalSkip + skipFract
        val whole = Math.floor(skipStep).toInt()
        skipFract = skipStep - whole
        // Clamped so that inStart never passes inEnd.
        inStart += minOf(whole * ch, inEnd - inStart)
    }

    /**
     * 以 mid 为模板、在 inStart 起的候选窗内做归一化互相关搜索；
     * 比较的是各声道求和后的单声道信号。
     */
    private fun bestOffset(searchRange: Int = params.seekFrames): Int {
        // Both windows are built once per search. monoWin needs searchRange + ov buffered frames
        // past inStart, which requiredFrames and the end-of-stream check guarantee.
        val ch = channels
        val ov = params.overlapFrames
        for (j in 0 until ov) {
            var acc = 0f
            for (c in 0 until ch) acc += mid[j * ch + c]
            refMono[j] = acc
        }
        val windowLen = searchRange + ov
        for (k in 0 until windowLen) {
            var acc = 0f
            val pos = inStart + k * ch
            for (c in 0 until ch) acc += inBuf[pos + c]
            monoWin[k] = acc
        }
        // 两轮搜索：先以步长 4 粗搜（相关隔点计算），再在最优点 ±3 内逐点精搜
        var best = 0; var bestCorr = Double.NEGATIVE_INFINITY
        var c = 0
        while (c < searchRange) {
            val corr = corr(ov, c, stride = 2)
            if (corr > bestCorr) { bestCorr = corr; best = c }
            c += 4
        }
        // Every coarse window had zero energy (silence), so no alignment is preferred.
        if (bestCorr == Double.NEGATIVE_INFINITY) return 0
        var fineCorr = Double.NEGATIVE_INFINITY
        // Refines within ±3 of the coarse winner, clamped to the valid range; the full-resolution
        // score replaces the coarse one.
        val lo = (best - 3).coerceAtLeast(0); val hi = (best + 3).coerceAtMost(searchRange - 1)
        for (k in lo..hi) {
            val corr = corr(ov, k, stride = 1)
            if (corr > fineCorr) { fineCorr = corr; best = k }
        }
        return best
    }

    private fun corr(ov: Int, offset: Int, stride: Int): Double {
        var dot = 0.0; var energy = 0.0
        var j = 0
        while (j < ov) {
            val x = monoWin[offset + j].toDouble()
            dot += x * refMono[j]; energy += x * x
            j += stride
        }
        // Dividing by the candidate's energy alone is enough for ranking, because the template
        // energy is the same for every offset. Silent windows score −∞.
        if (energy <= 0.0) return Double.NEGATIVE_INFINITY
        return dot / sqrt(energy)
    }
}
