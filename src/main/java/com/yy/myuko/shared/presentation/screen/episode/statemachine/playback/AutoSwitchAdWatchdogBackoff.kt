/*
 * Counts watchdog closes of switch ads and derives how long auto-advance stays blocked. Each close
 * atomically raises the count and moves the block's end to now plus a doubling window.
 * autoAdvanceBlockedForMs reads the time left from that mark.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlinx.atomicfu.atomic
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.Duration.Companion.milliseconds

/**
 * 换集广告被看门狗强关后的退避：每次强关后一段时间内不自动跳下一集，强关次数越多窗口越长
 * （基准 [BASE_BACKOFF_MS] 逐次翻倍，封顶 [MAX_BACKOFF_MS]）。
 */
class AutoSwitchAdWatchdogBackoff(
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    private val closes = atomic(0)
    private val blockedUntil = atomic<TimeMark?>(null)

    /** 看门狗强关了一次换集广告。 */
    fun onWatchdogClose() {
        val n = closes.incrementAndGet()
        // Windows for successive closes: 30s, 60s, 120s, 240s, 480s, then 600s from the sixth
        // close on (30s shifted by 5 is 960s, capped at ten minutes).
        val windowMs = (BASE_BACKOFF_MS shl (n - 1).coerceAtMost(MAX_SHIFT)).coerceAtMost(MAX_BACKOFF_MS)
        blockedUntil.value = timeSource.markNow() + windowMs.milliseconds
    }

    /** 本会话看门狗强关的次数。 */
    fun watchdogCloseCount(): Int = closes.value

    /** 自动跳集还要被挡多久（毫秒）；不挡时为 0。 */
    fun autoAdvanceBlockedForMs(): Long {
        val until = blockedUntil.value ?: return 0L
        // A mark still in the future has a negative elapsedNow, so negating it gives the time
        // left; once the mark has passed the result clamps to 0.
        return (-until.elapsedNow().inWholeMilliseconds).coerceAtLeast(0L)
    }

    companion object {
        const val BASE_BACKOFF_MS: Long = 30_000L
        const val MAX_BACKOFF_MS: Long = 10 * 60_000L
        private const val MAX_SHIFT = 5
    }
}
