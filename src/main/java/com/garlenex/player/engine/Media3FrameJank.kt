package com.garlenex.player.engine

import com.garlenex.player.engine.mao.MaoEngine

import kotlin.math.max

/**
 * Media3 帧间隔采样 → jankCount / jankMaxMs。
 *
 * 以每帧的上屏时间（releaseNs）计算相邻帧间隔，并与预期帧间隔比较判定 jank。
 *
 * 分析:
 * - onPlay 重置计数，markGap 标记下一个间隔的原因，由 [MaoEngine.jankIntervalCounted] 判定是否计入
 * - 源帧间隔通过 PTS 自实测
 *
 * 线程:
 * - onFrame 在渲染线程上调用；jankCount()/jankMaxMs() 与 onPlay() 可在其他线程调用，
 *   共享字段以 volatile 保证可见性。
 *
 * PTS 跳变:
 * - seek/切源后 PTS 会跳变。当 (ptsUs - prevPtsUs) < 0 或 > 1_000_000 * max(feedRate, 1)
 *   （即 >1s*倍速）时视为 PTS 跳变，该间隔不计 jank。
 */
class Media3FrameJank {

    private var prevReleaseNs = 0L
    @Volatile private var jankMaxIntervalMs = 0L
    @Volatile private var frameJankCount = 0L
    @Volatile private var seenFrame = false

    // ── 源帧间隔自实测（采 30 个 PTS 间隔样本） ──
    // 时间复杂度: O(1) 每帧
    // 空间复杂度: O(1) 30 元素定长数组
    // 变量用途:
    //   sourceFrameIntervalUs : 自实测源帧间隔（0 表示尚未收敛完成）
    //   sourceIntervalDeltasUs: 定长缓冲（30 个样本容量）
    //   sourceIntervalN       : 当前缓冲内有效样本数
    //   sourceIntervalPrevPtsUs: 上一次采样的 PTS（-1 表示无）
    @Volatile private var sourceFrameIntervalUs = 0L
    private val sourceIntervalDeltasUs = LongArray(30)
    private var sourceIntervalN = 0
    private var sourceIntervalPrevPtsUs = -1L

    /**
     * 上一帧 PTS（presentationTimeUs），用于 [ptsJumped] 判断。
     * -1=尚未收到帧或 onPlay 之后已重置。
     * 用于区分真正的 seek/切源跳变与正常的帧间隔。
     */
    private var prevPtsUs = -1L

    /**
     * 标记下一帧处理时重置测量状态（onPlay 之后）。
     */
    @Volatile private var resetPending = true

    /** 下一个帧间隔的原因（由 onPlay/markGap 设置，处理完一帧后清空）。 */
    @Volatile private var gapCause: String? = null

    /**
     * 标记下一个帧间隔的原因（如 pause、倍速切换、seek）。
     */
    fun markGap(cause: String) {
        synchronized(this) { gapCause = cause }
    }

    /**
     * 标记 play 点：jank 计数清 0，下一帧作为测量起点。
     */
    fun onPlay() {
        // Only @Volatile fields are cleared here, so callers on other threads see the reset.
        synchronized(this) {
            frameJankCount = 0L
            jankMaxIntervalMs = 0L
            seenFrame = false
            sourceFrameIntervalUs = 0L   // 同步刷新源帧间隔自实测——切源之后重新收敛
            resetPending = true
            gapCause = "open"
        }
    }

    /**
     * 在渲染线程上调用。
     *
     * @param prevPtsUs 本帧的 PTS（μs），用于 PTS 跳变判别。
     * @param prevReleaseNs 本帧上屏时间（ns）。
     * @param feedRate 当前播放倍速，用于计算预期间隔与 PTS 跳变阈值。
     */
    fun onFrame(prevPtsUs: Long, prevReleaseNs: Long, feedRate: Float) {
        // Fields without @Volatile are reset here on the render thread, not in onPlay. So a reset
        // requested from another thread takes effect at the next frame.
        if (resetPending) {
            resetPending = false
            this.prevReleaseNs = 0L
            this.prevPtsUs = -1L
            sourceIntervalN = 0
            sourceIntervalPrevPtsUs = -1L
            // Note: sourceFrameIntervalUs 在 onPlay 处单独清零
        }

        // ── 源帧间隔自实测 ──
        // 只在尚未收敛（sourceFrameIntervalUs=0）时采样。
        sampleSourceInterval(prevPtsUs)

        val prev = this.prevReleaseNs
        this.prevReleaseNs = prevReleaseNs
        val prevPts = this.prevPtsUs
        this.prevPtsUs = prevPtsUs
        // 下一帧 gapCause 复原为 null，除非再次 markGap 更新。
        val cause = synchronized(this) { gapCause.also { gapCause = null } }
        // prev == 0：测量起点帧（onPlay 之后的第 1 帧），不测量间隔。
        if (prev != 0L) {
            // For example, release times 33,366,667 ns apart give 33.37 ms.
            val intervalMs = (prevReleaseNs - prev) / 1_000_000f
            // PTS 跳变（seek/切源）时不计 jank。
            if (!ptsJumped(prevPts, prevPtsUs, feedRate)) {
                // gapCause applies to this one interval only, because it is cleared after every
                // frame. The first frame after onPlay clears "open" without measuring an interval.
                if (MaoEngine.jankIntervalCounted(intervalMs, cause)) {
                    // Truncated toward zero, so 33.9 ms is recorded as 33.
                    val intervalMsLong = (intervalMs.toLong())
                    val expected = expectedIntervalMs(feedRate)
                    val janky = MaoEngine.frameJankInterval(intervalMs, expected)
                    synchronized(this) {
                        if (!resetPending) {
                            if (intervalMsLong > jankMaxIntervalMs) {
                                jankMaxIntervalMs = intervalMsLong
                            }
                            if (janky) {
                                frameJankCount++
                            }
                        }
                    }
                }
            }
        }
        seenFrame = true
    }

    /** 采样源帧 PTS 间隔，样本集满后求出源帧间隔。 */
    private fun sampleSourceInterval(ptsUs: Long) {
        // Once converged, sampling stops until onPlay clears sourceFrameIntervalUs.
        if (sourceFrameIntervalUs > 0L) return // 已收敛完成。
        val prev = sourceIntervalPrevPtsUs
        sourceIntervalPrevPtsUs = ptsUs
        val diffUs = ptsUs - prev
        // The first PTS only sets the reference. Repeated or backward PTS (diff ≤ 0) are not
        // stored as samples.
        if (prev >= 0L && diffUs > 0L && sourceIntervalN < sourceIntervalDeltasUs.size) {
            sourceIntervalDeltasUs[sourceIntervalN] = diffUs
            sourceIntervalN++
        }
        if (sourceIntervalN >= sourceIntervalDeltasUs.size) {
            // 采完 30 个样本后由 MaoEngine 得出源帧间隔。
            sourceFrameIntervalUs = MaoEngine.sourceFrameIntervalUs(sourceIntervalDeltasUs, sourceIntervalN)
            sourceIntervalN = 0
        }
    }

    /** 当前倍速下的预期帧间隔 ms，基于自实测源帧间隔。 */
    fun expectedIntervalMs(feedRate: Float): Double? {
        return MaoEngine.expectedFrameIntervalMs(sourceFrameIntervalUs, feedRate)
    }

    /** jank 计数。尚未收到帧时为 null。 */
    fun jankCount(): Long? = if (seenFrame) frameJankCount else null

    /** 最大帧间隔 ms。尚未收到帧时为 null。 */
    fun jankMaxMs(): Long? = if (seenFrame) jankMaxIntervalMs else null

    companion object {
        /**
         * PTS 跳变检测：
         *  diffUs < 0（PTS 回退）或 diffUs > 1_000_000*max(feedRate, 1)（跳过 1 秒以上，倍速播放时按倍速放大）。
         * 首帧（prevPtsUs < 0）不算跳变。
         */
        internal fun ptsJumped(prevPtsUs: Long, ptsUs: Long, feedRate: Float): Boolean {
            if (prevPtsUs < 0L) return false // 头一帧，无 reference。
            val diffUs = ptsUs - prevPtsUs
            if (diffUs < 0L) return true // PTS 回退（seek 回开头/循环首）。
            // Rates below 1 are clamped. At 2.0x the threshold is 2,000,000 µs, and at 0.5x it is
            // 1,000,000 µs.
            val jumpThresholdUs = (1_000_000L * max(feedRate, 1.0F)).toLong()
            return diffUs > jumpThresholdUs
        }
    }
}
