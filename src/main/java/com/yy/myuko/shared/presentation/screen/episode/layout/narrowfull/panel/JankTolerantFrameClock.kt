/*
 * Sits between a base frame clock and animations so that one late frame does not make them jump.
 * Virtual time passes each frame's real interval through, capped at maxStepNanos, and the lost
 * time builds up as lag. When a slide's lag exceeds maxLagNanos it is repaid in one step, and real
 * intervals then pass through unchanged. startSlide resets this per-slide state before each slide,
 * and withFrameNanos advances it once per base frame.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.runtime.MonotonicFrameClock

/**
 * 延迟容忍帧时钟：包住 [base]，向下游转发虚拟帧时间。
 *
 * 每帧虚拟时间最多前进 [maxStepNanos]，超出部分记为 lag；本滑动累计 lag 超过 [maxLagNanos] 时
 * 一次补偿（上限为滑动终点前 [tailNanos] 处），之后本滑动内原样放行真实帧间隔。
 */
class JankTolerantFrameClock(
    val base: MonotonicFrameClock,
    /** 单帧最大虚拟前进量。 */
    private val maxStepNanos: Long,
    /** 本滑动累计滞后超此即一次性补偿。 */
    private val maxLagNanos: Long = Long.MAX_VALUE,
    /** 补偿时虚拟时间不超过滑动终点前这么多纳秒（有限滑动时长时）。 */
    private val tailNanos: Long = 120_000_000L,
) : MonotonicFrameClock {

    /** 本滑动已累计的滞后（真实−虚拟）。 */
    private var lagNanos = 0L

    /** 本滑动是否已补偿过；补偿后原样放行到底。 */
    private var repaidThisSlide = false

    /** 是否为本滑动首帧。 */
    private var slideFirstFrame = true

    /** 本滑动时长；未知时为 Long.MAX_VALUE。 */
    private var slideDurationNanos = Long.MAX_VALUE

    /** 本滑动起点的虚拟时刻，待锁定时由下一个虚拟帧设定。 */
    private var slideStartNanos = 0L
    private var slideStartPending = true

    private var virtualNanos = 0L
    /**
     * Long.MIN_VALUE means no frame has run yet; the first frame then uses real time as is.
     */
    private var lastRealNanos = Long.MIN_VALUE

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        base.withFrameNanos { realNanos ->
            val virtualOut = if (lastRealNanos == Long.MIN_VALUE) {
                realNanos
            } else {
                val dt = (realNanos - lastRealNanos).coerceAtLeast(0L)
                val dtCapped = dt.coerceAtMost(maxStepNanos)
                when {
                    // A slide's first frame is capped but adds no lag, so idle time before the
                    // slide is never repaid.
                    slideFirstFrame -> virtualNanos + dtCapped
                    // 本滑动已补偿：原样放行到底。
                    repaidThisSlide -> virtualNanos + dt
                    else -> {
                        lagNanos += dt - dtCapped
                        if (lagNanos > maxLagNanos) {
                            // 补偿 lag，但不超过滑动终点前 tailNanos 处，且至少前进 dtCapped。
                            val lowerBound = virtualNanos + dtCapped
                            val upperBound = lowerBound + lagNanos
                            // E.g. step 16ms, frame gap 50ms, lag now 34ms over a 30ms limit: the
                            // bounds are v+16ms and v+50ms, and with a 300ms slide and 120ms tail
                            // the cap is start+180ms. A duration below tailNanos puts the cap at
                            // the slide start.
                            val body =
                                if (slideDurationNanos != Long.MAX_VALUE) {
                                    slideStartNanos + (slideDurationNanos - tailNanos).coerceAtLeast(0L)
                                } else {
                                    Long.MAX_VALUE
                                }
                            lagNanos = 0L
                            repaidThisSlide = true
                            // The cap is applied first, so if it is already behind, the lower
                            // bound wins and time still moves forward.
                            upperBound.coerceAtMost(body).coerceAtLeast(lowerBound)
                        } else {
                            virtualNanos + dtCapped
                        }
                    }
                }
            }
            virtualNanos = virtualOut
            if (slideStartPending) {
                slideStartNanos = virtualOut
                slideStartPending = false
            }
            slideFirstFrame = false
            lastRealNanos = realNanos
            onFrame(virtualOut)
        }

    /** 开始一段新滑动（[durationNanos] 全长）。[continueClock] 为 true 且时钟已运行时，起点立即锁定为当前虚拟时刻；
     * 否则由下一帧锁定。 */
    fun startSlide(durationNanos: Long, continueClock: Boolean) {
        lagNanos = 0L
        slideFirstFrame = true
        slideDurationNanos = durationNanos
        repaidThisSlide = false
        // Before any frame, virtualNanos is 0 and not a real time, so the start waits for the next
        // frame.
        slideStartPending = !continueClock || lastRealNanos == Long.MIN_VALUE
        if (!slideStartPending) slideStartNanos = virtualNanos
    }
}
