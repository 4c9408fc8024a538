/*
 * Adapts the danmaku effect level to rendering cost by collecting per-frame durations and
 * on-screen peaks into windows of about one second. When a frame arrives at least 1000 ms after
 * the window start, the window closes, its p90 is computed and decide() runs. decide() shares
 * streak counters across windows: slow windows lead to a fuse, dense windows step the level down,
 * and runs of good windows either loosen the on-screen cap or step back toward the tier default.
 * Results go out through onChange, onFuse and onWindow, and updateTier resets all streaks.
 */
package com.yy.myuko.feature.danmaku.effect

/**
 * 高级弹幕渲染自适应治理器（状态机）。
 *
 * - **帧耗时**：每帧上报一次耗时样本（µs），每 1s 窗口取 p90，p90 > 24000µs 即算掉帧窗口。
 * - **熔断**：连续 3 个掉帧窗口直接降到 PLAIN；已是 PLAIN 时按屏上峰值逐格收紧屏上限（FUSE_ON_SCREEN_CAPS）。
 * - **密度降级**：窗口内屏上峰值超过 tier 上限时降一格（低档直入 PLAIN），只降不升。
 * - **恢复**：限流态下连续 10 个无掉帧窗口放宽一级屏上限；否则连续 10 个无掉帧窗口回升一格，最高回到 tier 默认档。
 */
class DanmakuEffectGovernor(
    initialTier: DanmakuEffectTier,
    private val onWindow: WindowListener?,
    private val onFuse: FuseListener?,
    private val onChange: (DanmakuEffectLevel, String) -> Unit,
) {
    // 1s 窗口内单帧耗时样本（最多 256 个，超出丢弃）
    private val frameUs = IntArray(256)
    private var frameCount = 0
    private var peakOnScreen = 0
    private var peakEffects = 0

    /**
     * -1 means no window has started yet; the first onFrame call anchors the window to its own
     * timestamp.
     */
    private var windowStart = -1L
    private var badStreak = 0
    private var goodStreak = 0

    private var tier: DanmakuEffectTier = initialTier
    var level: DanmakuEffectLevel = initialTier.defaultLevel
        private set

    // 上限熔断态：onScreenCap=0 不限流
    private var onScreenCap = 0
    private var capGoodStreak = 0

    /**
     * Only the last frame's flag is kept, so a window is reported as OFF only when its final frame
     * skipped effects.
     */
    private var lastRendered = true

    /** 每帧调用一次：本帧耗时（µs）、当前时间（ms）、屏上数与特效数，以及本帧是否渲染了特效。 */
    fun onFrame(gap: Long, now: Long, onScreen: Int, effects: Int, rendered: Boolean) {
        if (windowStart < 0L) windowStart = now
        // The frame that closes a window is counted in the new window. For example, with a start
        // of 0, a frame at 1016 closes the window and starts a new one at 1016.
        if (now - windowStart >= 1_000L) {
            closeWindow()
            windowStart = now
        }
        // gap 钳到 [0, Int.MAX_VALUE]，防极端长帧溢出
        if (frameCount < frameUs.size) frameUs[frameCount++] = gap.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        if (onScreen > peakOnScreen) peakOnScreen = onScreen
        if (effects > peakEffects) peakEffects = effects
        lastRendered = rendered
    }

    /** 有效档位：总开关关闭即 OFF。 */
    fun effective(enabled: Boolean): DanmakuEffectLevel = if (enabled) level else DanmakuEffectLevel.OFF

    /** 档位变更：重置连胜计数；仍处于旧 tier 默认档时跟随新 tier 默认档，否则保持当前档位。 */
    fun updateTier(newTier: DanmakuEffectTier) {
        val oldTier = tier
        if (newTier == oldTier) return
        tier = newTier
        badStreak = 0
        goodStreak = 0
        capGoodStreak = 0
        // A level that was already pushed below the old default is kept, so a tier change alone
        // never undoes a downgrade.
        if (level == oldTier.defaultLevel) level = newTier.defaultLevel
    }

    private fun closeWindow() {
        // These values are copied before the reset below, because decide and onWindow still need
        // this window's figures.
        val frames = frameCount
        val onScreen = peakOnScreen
        val wasOff = !lastRendered
        val effects = peakEffects
        // p90 > 24000µs 判为掉帧窗口
        val p90 = if (frames > 0) p90() else 0
        frameCount = 0
        peakOnScreen = 0
        peakEffects = 0

        decide(slow = p90 > 24_000, densityHigh = onScreen > tier.maxOnScreen, p90 = p90, peakOnScreen = onScreen)
        // 上报实际渲染档位：窗口末帧未渲染特效则报 OFF
        onWindow?.onWindow(p90, frames, onScreen, effects, if (wasOff) DanmakuEffectLevel.OFF else level)
    }

    private fun decide(slow: Boolean, densityHigh: Boolean, p90: Int, peakOnScreen: Int) {
        if (slow) {
            goodStreak = 0
            capGoodStreak = 0
            badStreak++
            if (badStreak >= 3) {
                badStreak = 0
                fuse(p90, peakOnScreen)
            }
            return
        }
        badStreak = 0
        // While a cap is active, density checks and level recovery are skipped. Each run of 10
        // good windows relaxes the cap one rung, for example 40 to 60 to 80 to 0.
        if (onScreenCap > 0) {
            // 上限熔断态：连续 10 个无掉帧窗口放宽一级 cap，已是最宽一级则解除限流
            goodStreak = 0
            capGoodStreak++
            if (capGoodStreak >= 10) {
                capGoodStreak = 0
                val fromCap = onScreenCap
                val idx = FUSE_ON_SCREEN_CAPS.indexOf(onScreenCap)
                // idx 0 is the widest rung, 80, so relaxing from it clears the cap to 0.
                val newCap = if (idx > 0) FUSE_ON_SCREEN_CAPS[idx - 1] else 0
                onScreenCap = newCap
                onFuse?.onFuse(level, fromCap, level, newCap, p90, 10, "recover")
            }
            return
        }
        if (densityHigh) {
            goodStreak = 0
            // 自动降级只向更差的档位走
            val step = if (tier == DanmakuEffectTier.LOW) DanmakuEffectLevel.PLAIN else down(level)
            // A higher ordinal is a worse level, so this only ever moves the level downward.
            // down() stops at PLAIN.
            if (step.ordinal > level.ordinal) move(step, "density")
            return
        }
        goodStreak++
        if (goodStreak >= 10 && level.ordinal > tier.defaultLevel.ordinal) {
            goodStreak = 0
            move(DanmakuEffectLevel.entries[level.ordinal - 1], "recover")
        }
    }

    private fun down(l: DanmakuEffectLevel): DanmakuEffectLevel =
        DanmakuEffectLevel.entries[(l.ordinal + 1).coerceAtMost(DanmakuEffectLevel.PLAIN.ordinal)]

    private fun fuse(p90: Int, peakOnScreen: Int) {
        val from = level
        val fromCap = onScreenCap
        val to = DanmakuEffectLevel.PLAIN
        if (level == to) {
            // 已是 PLAIN：按屏上峰值选更低一档的屏上限（FUSE_ON_SCREEN_CAPS），无更低档则保持
            val target = if (fromCap > 0) minOf(fromCap, peakOnScreen) else peakOnScreen
            val newCap = FUSE_ON_SCREEN_CAPS.firstOrNull { it < target } ?: fromCap
            onScreenCap = newCap
            onFuse?.onFuse(from, fromCap, level, newCap, p90, 3, if (newCap == fromCap) "floor" else "jank_p90")
            return
        }
        // 直接降到 PLAIN，屏上限保持不变
        move(to, "jank_p90")
        onFuse?.onFuse(from, fromCap, to, onScreenCap, p90, 3, "jank_p90")
    }

    private fun move(to: DanmakuEffectLevel, reason: String) {
        if (to == level) return
        level = to
        onChange(to, reason)
    }

    private fun p90(): Int {
        frameUs.sort(0, frameCount)
        // The samples are sorted ascending over the used prefix only. For example, with 10 samples
        // the index is 9*9/10 = 8.
        return frameUs[(frameCount - 1) * 9 / 10]
    }

    interface WindowListener {
        fun onWindow(p90Us: Int, frames: Int, onScreen: Int, effects: Int, level: DanmakuEffectLevel)
    }

    interface FuseListener {
        fun onFuse(
            fromLevel: DanmakuEffectLevel,
            fromCap: Int,
            toLevel: DanmakuEffectLevel,
            toCap: Int,
            p90Us: Int,
            consecutiveWindows: Int,
            reason: String,
        )
    }

    companion object {
        // 上限熔断的屏上数量阶梯（由宽到严）
        private val FUSE_ON_SCREEN_CAPS = intArrayOf(80, 60, 40)

        // 合成屏上上限：0 = 不限流；suppressionCap 非正或 currentCap 为负时原样返回 currentCap，否则取小
        fun combineOnScreenCap(currentCap: Int, suppressionCap: Int): Int = when {
            // For example, combineOnScreenCap(0, 50) returns 50, (60, 50) returns 50, and (60, 0)
            // returns 60.
            suppressionCap <= 0 || currentCap < 0 -> currentCap
            currentCap == 0 -> suppressionCap
            else -> minOf(currentCap, suppressionCap)
        }
    }
}
