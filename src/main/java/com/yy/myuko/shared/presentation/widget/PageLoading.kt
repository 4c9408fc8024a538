/*
 * Holds the loading placeholder types: a three-value phase, composed and drawn flags, a
 * per-segment track, a one-shot navigation mark, and a relay whose shown and drawn flags decide
 * whether the next placeholder waits the default delay or appears at once.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.withFrameNanos
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** loading 占位的三态，见 [rememberPageLoadingPhase]。 */
enum class PageLoadingPhase {
    Hidden,
    Pending,
    Shown,
}

/** loading 占位是否已上屏（组合提交 / 真正绘制）。 */
class PageLoadingDrawnSignal {
    /**
     * Volatile makes a write on one thread visible to reads on others.
     */
    @Volatile
    var drawn: Boolean = false

    @Volatile
    var composedShown: Boolean = false
}

/** 一段 loading 的进行状态：是否在途，是否经接力立即出现。 */
class PageLoadingSegmentTrack {
    var active: Boolean = false
    var relayed: Boolean = false
}

/** 一次性消费的导航起点。 */
class NavStartHolder(var mark: TimeMark?)

/**
 * 同页相邻 loading 占位之间的接力：上一个占位已出现（或已绘制）时，下一个占位立即出现，
 * 不再重新等待出现延迟，免得 loading 闪断。上一个占位正常结束后，接力保留两帧供下一个接上。
 */
class PageLoadingRelay(private val scope: CoroutineScope) {
    private var shown = false
    private var drawn = false
    private var releaseJob: Job? = null

    /** 上一个占位仍在或刚结束时为 0，否则为默认的 300ms。 */
    val appearDelayMs: Long get() = if (shown) 0L else DEFAULT_APPEAR_DELAY_MS

    /** 仅在上一个占位已绘制时为 0。 */
    val drawnAppearDelayMs: Long get() = if (drawn) 0L else DEFAULT_APPEAR_DELAY_MS

    fun markShown() {
        // Cancelling the pending release keeps the relay alive when a new placeholder shows within
        // the two-frame window.
        releaseJob?.cancel()
        shown = true
    }

    fun markDrawn() {
        drawn = true
    }

    /** [afterDrawn] 为 false 表示绘制前 loading 已结束，接力立即失效。 */
    fun markHidden(afterDrawn: Boolean = false) {
        releaseJob?.cancel()
        if (!afterDrawn) {
            shown = false
            drawn = false
            return
        }
        // withFrameNanos needs a frame clock in the scope's context. The two waits keep the relay
        // open for two frames before both flags reset.
        releaseJob = scope.launch {
            withFrameNanos { }
            withFrameNanos { }
            shown = false
            drawn = false
        }
    }

    private companion object {
        const val DEFAULT_APPEAR_DELAY_MS = 300L
    }
}
