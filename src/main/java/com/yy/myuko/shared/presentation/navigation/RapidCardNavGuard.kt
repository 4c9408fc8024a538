package com.yy.myuko.shared.presentation.navigation

import kotlin.time.TimeSource

/**
 * 快速连点卡片的去重冷却期：距上一个被放行的点击 ≥ [minGapMs] 即直达放行
 * （`tryPass` 返回 true），窗口内再点即静默吞掉（返回 false）。
 *
 * 冷却状态为全进程单例。时钟按单调基准 [origin] 计毫秒，不用墙钟。
 */
object RapidCardNavGuard {
    /** 放行冷却窗口（ms）。 */
    private const val minGapMs = 500L

    /** 上一个实际放行的点击的单调时刻（ms）；null = 本轮进程尚无放行。 */
    private var lastPassedAtMs: Long? = null

    private val origin = TimeSource.Monotonic.markNow()

    /** 时钟来源：单调基准 [elapsedMillis]。 */
    private var nowMs: () -> Long = { elapsedMillis() }

    private fun elapsedMillis(): Long = origin.elapsedNow().inWholeMilliseconds

    /**
     * 放行判定。
     *
     * @param enforceGap false = 只记录放行时刻、永远返回 true；它会重置冷却窗口，
     *        等价于一次新的点击。
     * @return true = 本次点击应触发导航；false = 冷却期内静默吞掉。
     */
    fun tryPass(enforceGap: Boolean): Boolean {
        // Milliseconds since the shared monotonic origin. Wall-clock changes cannot shift this
        // reading.
        val now = nowMs()
        val last = lastPassedAtMs
        // With enforceGap false, or before any pass, the tap always passes and restarts the
        // window.
        if (enforceGap && last != null) {
            val gap = now - last
            // The window is half-open. With last = 1000, now = 1499 is swallowed and now = 1500
            // passes. A negative gap also passes.
            if (0L <= gap && gap < minGapMs) {
                return false
            }
        }
        // Only passed taps move the window. Swallowed taps never extend it.
        lastPassedAtMs = now
        return true
    }
}
