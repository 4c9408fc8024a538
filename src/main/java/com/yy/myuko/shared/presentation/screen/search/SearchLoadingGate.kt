/*
 * Decides when the searching overlay appears and disappears, as a set of pure step functions. A
 * driver keeps the current SearchLoadingPhase, passes loading changes to onInput and the first
 * draw to onDrawn, and calls onTick at nextDeadlineMs. SearchLoadingDrawnSignal is the flag
 * through which the drawing side reports that the overlay reached the screen.
 */
package com.yy.myuko.shared.presentation.screen.search

/** 搜索中遮罩的输入：是否正在等首屏结果。 */
data class SearchLoadingInput(val loading: Boolean)

/** 遮罩已上屏的绘制回报；由 reportSearchLoadingDrawn 置位。 */
class SearchLoadingDrawnSignal {
    /**
     * Volatile so a write from the drawing side is seen by a reader on another thread.
     */
    @Volatile
    var drawn: Boolean = false
}

/** 搜索中遮罩的阶段。 */
sealed interface SearchLoadingPhase {
    /** 不显示。 */
    data object Hidden : SearchLoadingPhase

    /** 在等出现延迟，到 [showAtMs] 才显示；其间加载结束则不显示，免得一闪。 */
    data class Pending(val showAtMs: Long) : SearchLoadingPhase

    /** 已显示；[drawnAtMs] 为首次绘制时刻（未绘制为 null）；[hideRequested] 为加载已结束、等最短显示时长。 */
    data class Shown(val drawnAtMs: Long? = null, val hideRequested: Boolean = false) : SearchLoadingPhase
}

/**
 * 遮罩的出现 / 消失规则：加载开始后过 [appearDelayMs] 才出现；出现并绘制后至少停留 [minShownMs] 才消失。
 * 纯函数式：每步由当前阶段、输入与时刻（ms）得出下一阶段。
 */
class SearchLoadingGate(
    private val appearDelayMs: Long = 300L,
    private val minShownMs: Long = 500L,
) {
    /**
     * With the defaults: loading starts at 1000 and gives Pending(1300). If loading ends at 1200
     * the phase returns to Hidden and nothing shows. Otherwise a tick at 1300 gives Shown(), a
     * draw at 1320 records 1320, and loading ending at 1500 (180 ms shown) sets hideRequested with
     * a deadline of 1820.
     */
    fun onInput(phase: SearchLoadingPhase, input: SearchLoadingInput, nowMs: Long): SearchLoadingPhase = when (phase) {
        SearchLoadingPhase.Hidden -> if (input.loading) SearchLoadingPhase.Pending(nowMs + appearDelayMs) else phase
        is SearchLoadingPhase.Pending -> if (input.loading) phase else SearchLoadingPhase.Hidden
        is SearchLoadingPhase.Shown -> when {
            // Loading again while shown cancels a pending hide, and the draw time is kept.
            input.loading -> phase.copy(hideRequested = false)
            // Without a recorded draw the overlay never hides directly here; it waits with
            // hideRequested set until it has been drawn and stayed the minimum time.
            phase.drawnAtMs != null && nowMs - phase.drawnAtMs >= minShownMs -> SearchLoadingPhase.Hidden
            else -> phase.copy(hideRequested = true)
        }
    }

    /** 已显示但还没绘制：驱动方逐帧等绘制回报。 */
    fun awaitingDraw(phase: SearchLoadingPhase): Boolean = phase is SearchLoadingPhase.Shown && phase.drawnAtMs == null

    /**
     * Only the first draw is recorded; later reports and other phases leave the phase unchanged.
     */
    fun onDrawn(phase: SearchLoadingPhase, nowMs: Long): SearchLoadingPhase =
        if (phase is SearchLoadingPhase.Shown && phase.drawnAtMs == null) phase.copy(drawnAtMs = nowMs) else phase

    /** 下一个需要 [onTick] 的时刻；没有待办时为 null。 */
    fun nextDeadlineMs(phase: SearchLoadingPhase): Long? = when (phase) {
        is SearchLoadingPhase.Pending -> phase.showAtMs
        is SearchLoadingPhase.Shown -> if (phase.hideRequested && phase.drawnAtMs != null) phase.drawnAtMs + minShownMs else null
        // An undrawn Shown phase has no deadline either, so the driver uses awaitingDraw to wait
        // for the draw report.
        SearchLoadingPhase.Hidden -> null
    }

    /**
     * Moves on only once the deadline from nextDeadlineMs has passed; an early tick returns the
     * same phase.
     */
    fun onTick(phase: SearchLoadingPhase, nowMs: Long): SearchLoadingPhase = when (phase) {
        is SearchLoadingPhase.Pending -> if (nowMs >= phase.showAtMs) SearchLoadingPhase.Shown() else phase
        is SearchLoadingPhase.Shown ->
            if (phase.hideRequested && phase.drawnAtMs != null && nowMs - phase.drawnAtMs >= minShownMs) SearchLoadingPhase.Hidden else phase
        SearchLoadingPhase.Hidden -> phase
    }
}
