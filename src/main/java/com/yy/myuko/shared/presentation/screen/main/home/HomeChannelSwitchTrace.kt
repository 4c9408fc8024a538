/*
 * Tracks at most one in-flight home channel switch in an atomic slot and emits start, first-draw
 * and settled points with elapsed milliseconds. A switch begins with a tab or swipe start, and its
 * frames are counted into its stats. The later of first draw and settle clears the slot, and so
 * does a settle on a different category. Each transition is a compare-and-set loop that retries
 * until it wins, and the point is emitted only after winning, from the captured record.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.TransitionFrameStats
import kotlinx.atomicfu.atomic

/**
 * 首页频道切换（标签点击 / 滑动）的调试跟踪：记录切换开始、目标频道首绘与切换落位，
 * 经 [emit] 输出带耗时的埋点。
 */
class HomeChannelSwitchTrace(
    private val nowMillis: () -> Long,
    private val emit: (point: String, detail: String) -> Unit,
) {

    /**
     * copy keeps the same frameStats object, so frames counted before a copy stay counted
     * afterwards.
     */
    data class InFlight(
        val via: String,
        val toCategoryId: String,
        val startMillis: Long,
        /** 切换窗口内的帧间隔统计。 */
        val frameStats: TransitionFrameStats,
        val firstDrawLogged: Boolean = false,
        val settledLogged: Boolean = false,
    )

    private val inFlight = atomic<InFlight?>(null)

    /** 当前时钟读数（取自 [nowMillis]）。 */
    fun monotonicMillis(): Long = nowMillis()

    /**
     * 目标频道首次绘制：仅当在途切换的目标是 [categoryId] 且尚未记录首绘时输出 channel_first_draw。
     * 已落位的切换在此被清空，否则标记为已首绘。[visibleItems] 随埋点一并输出。
     */
    fun onCategoryFirstDraw(categoryId: String, visibleItems: Int) {
        var prev: InFlight?
        while (true) {
            prev = inFlight.value
            if (prev == null || prev.toCategoryId != categoryId) return
            if (prev.firstDrawLogged) return
            // If settle was already logged, this first draw is the second half of the pair, so the
            // slot is cleared.
            val next = if (prev.settledLogged) null else prev.copy(firstDrawLogged = true)
            if (inFlight.compareAndSet(prev, next)) break
        }
        val entered = prev!!
        emit(
            "channel_first_draw",
            "category=$categoryId via=${entered.via} sinceSwitchMs=${nowMillis() - entered.startMillis} visibleItems=$visibleItems",
        )
    }

    /**
     * 切换落位：有在途且未落位的切换时输出 channel_switch_settled。
     * 目标一致且尚未首绘时标记为已落位，否则清空在途记录。
     */
    fun onSettled(currentCategoryId: String?) {
        var prev: InFlight?
        while (true) {
            prev = inFlight.value
            if (prev == null || prev.settledLogged) return
            // Example: after a switch to "b", settling on "b" before first draw marks the record
            // settled, so the later first draw still logs. Settling on "c", or settling after the
            // first draw, clears the record.
            val next = if (currentCategoryId == prev.toCategoryId && !prev.firstDrawLogged) {
                prev.copy(settledLogged = true)
            } else {
                null
            }
            if (inFlight.compareAndSet(prev, next)) break
        }
        val entered = prev!!

        // The reported target prefers the category id passed in, so a mismatched settle shows that
        // id rather than the intended one.
        emit(
            "channel_switch_settled",
            "to=${currentCategoryId ?: entered.toCategoryId} via=${entered.via} sinceSwitchMs=${nowMillis() - entered.startMillis} frames=${entered.frameStats.frames} maxFrameGapMs=${entered.frameStats.maxGapMillis}",
        )
    }

    /** 滑动切换开始；已有尚未首绘也未落位的切换时忽略。 */
    fun onSwipeSwitchStart(fromCategoryId: String?, toCategoryId: String?, toState: String, swipeStartMillis: Long) =
        startSwitch("swipe", fromCategoryId, toCategoryId, toState, force = false, startMillis = swipeStartMillis)

    /** 标签点击切换开始；总是覆盖在途切换，以当前时钟为起点。 */
    fun onTabSwitchStart(fromCategoryId: String?, toCategoryId: String?, toState: String) =
        startSwitch("tab", fromCategoryId, toCategoryId, toState, force = true, startMillis = nowMillis())

    /**
     * [toCategoryId] 为 null 时忽略；非 [force] 时若已有尚未首绘也未落位的切换则不覆盖。
     */
    private fun startSwitch(via: String, fromCategoryId: String?, toCategoryId: String?, toState: String, force: Boolean, startMillis: Long) {
        if (toCategoryId == null) return
        var stale: InFlight?
        while (true) {
            stale = inFlight.value
            // A non-forced swipe yields to a switch that is still unfinished. A record with first
            // draw or settle already logged gets replaced.
            if (stale != null && !force && !stale.firstDrawLogged && !stale.settledLogged) return
            // Each start gets fresh frame stats anchored at its own start time.
            val newInFlight = InFlight(via, toCategoryId, startMillis, TransitionFrameStats(startMillis))
            if (inFlight.compareAndSet(stale, newInFlight)) break
        }
        emit("channel_switch_start", "via=$via from=${fromCategoryId ?: "none"} to=$toCategoryId toState=$toState")
    }

    /** 有在途切换时把帧时间计入其帧统计。 */
    fun onTransitionFrame(frameMillis: Long) {
        // Frames that arrive with no switch in flight are dropped.
        val entered = inFlight.value ?: return
        entered.frameStats.onFrame(frameMillis)
    }

    companion object {
        /** 进程级单例，时钟与输出均转给 NavReentryTrace.process。 */
        val process: HomeChannelSwitchTrace by lazy {
            HomeChannelSwitchTrace(
                nowMillis = { NavReentryTrace.process.nowMillis() },
                emit = { point, detail -> NavReentryTrace.process.mark(point, detail) },
            )
        }
    }
}
