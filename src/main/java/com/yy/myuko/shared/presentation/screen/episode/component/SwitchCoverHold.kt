/*
 * Turns a boolean cover input and a clock into what the episode-switch cover shows: its phase,
 * opacity, morph progress and whether loading is forced. SwitchCoverHoldState keeps the inputs
 * that composition writes, and each recompute(nowMs) passes them to SwitchCoverHold.update. update
 * resets on a new key, pins the phase to Covered while the input is true, and records the release
 * time on the first uncovered call after that. frame then derives the phase from the time since
 * release: a hold of max(150, morphMs) ms, a 100 ms settle, a 200 ms fade, then no cover. The
 * phase only advances when frame runs, so callers must keep recomputing; each frame's wakeAtMs is
 * the next time a result changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 切集遮罩撤下后保持不透明的时长 ms。 */
internal const val SWITCH_COVER_HOLD_MS = 150L

/** 保持结束后等待新画面稳定的时长 ms。 */
internal const val SWITCH_COVER_SETTLE_MS = 100L

/** 淡出时长 ms。 */
internal const val SWITCH_COVER_FADE_MS = 200L

/**
 * 切集遮罩某一时刻的画面：[phase] 为 null 表示没有遮罩。
 * [wakeAtMs] 为下一次需要重新计算的时间，null 表示没有待到的时间点。
 */
internal data class SwitchCoverHoldFrame(
    val phase: SwitchCoverPhase?,
    val alpha: Float,
    val morphProgress: Float,
    val forceLoading: Boolean,
    val wakeAtMs: Long?,
) {
    /**
     * True in every frame except None, including a Fading frame whose alpha has almost reached 0.
     */
    val coverShown: Boolean get() = phase != null

    companion object {
        /**
         * A morph progress of 1 means no morph is pending when there is no cover.
         */
        val None = SwitchCoverHoldFrame(null, 0f, 1f, false, null)
    }
}

/**
 * 切集遮罩的保持逻辑：遮罩输入为 true 时遮住（Covered），输入撤下后先保持不透明（Holding，
 * 可带 morph 进度），再等画面稳定（Settling），最后淡出（Fading），淡完即撤。
 * 遮住期间出现过加载圈时，保持到淡出结束前都强制显示加载圈（[SwitchCoverHoldFrame.forceLoading]）。
 * [key] 变化（换集）时从头开始。
 */
internal class SwitchCoverHold {
    private var key: Any? = null
    /**
     * Separates "no key yet" from a null key, so the very first update resets even when its key is
     * null.
     */
    private var keySet = false
    private var phase: SwitchCoverPhase? = null
    /**
     * Latched true by a Covered update that has loading and allows it; cleared on a new key,
     * whenever loading is disallowed, or when the fade ends.
     */
    private var loadingSeen = false
    // Time the cover input dropped; the Holding, Settling and Fading windows count from it.
    private var releasedAtMs = 0L
    /**
     * Captured at release and clamped to at least 0, so a negative morph length behaves like no
     * morph; morphMs passed to later uncovered updates is ignored until the next release.
     */
    private var morphMs = 0L

    fun update(
        key: Any?,
        cover: Boolean,
        coverWithLoading: Boolean,
        nowMs: Long,
        loadingAllowed: Boolean = true,
        morphMs: Long = 0L,
    ): SwitchCoverHoldFrame {
        if (!keySet || key != this.key) {
            // A new episode drops whatever the previous one was holding.
            keySet = true
            this.key = key
            phase = null
            loadingSeen = false
        }
        if (cover) {
            phase = SwitchCoverPhase.Covered
            if (coverWithLoading && loadingAllowed) loadingSeen = true
            // Disallowing loading clears the latch even while covered, so that frame reports
            // forceLoading false.
            if (!loadingAllowed) loadingSeen = false
            return frame(nowMs)
        }
        if (!loadingAllowed) loadingSeen = false
        // Only the Covered to Holding step stamps releasedAtMs, so later uncovered calls do not
        // restart the windows; if the cover was never shown, phase stays null and frame returns
        // None.
        if (phase == SwitchCoverPhase.Covered) {
            phase = SwitchCoverPhase.Holding
            releasedAtMs = nowMs
            this.morphMs = morphMs.coerceAtLeast(0L)
        }
        return frame(nowMs)
    }

    private fun frame(nowMs: Long): SwitchCoverHoldFrame {
        val current = phase ?: return SwitchCoverHoldFrame.None
        // Covered has no wake time, because nothing changes until the input drops.
        if (current == SwitchCoverPhase.Covered) {
            return SwitchCoverHoldFrame(current, 1f, 0f, loadingSeen, null)
        }
        // Example: released at 1000 with morphMs 0 gives holdEnd 1150, settleEnd 1250 and fadeEnd
        // 1450; with morphMs 400, holdEnd becomes 1400.
        val holdEnd = releasedAtMs + maxOf(SWITCH_COVER_HOLD_MS, morphMs)
        val settleEnd = holdEnd + SWITCH_COVER_SETTLE_MS
        val fadeEnd = settleEnd + SWITCH_COVER_FADE_MS
        return when {
            nowMs < holdEnd -> {
                phase = SwitchCoverPhase.Holding
                // Example: morphMs 400 and release at 1000 give 0.5 at 1200 and 1 from 1400 on;
                // with no morph the progress is 1 at once.
                val morph = if (morphMs > 0L) ((nowMs - releasedAtMs).toFloat() / morphMs).coerceIn(0f, 1f) else 1f
                // While morphing the wake is the end of the morph, then the end of the hold.
                val wake = if (morph < 1f) releasedAtMs + morphMs else holdEnd
                SwitchCoverHoldFrame(SwitchCoverPhase.Holding, 1f, morph, loadingSeen, wake)
            }
            nowMs < settleEnd -> {
                phase = SwitchCoverPhase.Settling
                SwitchCoverHoldFrame(SwitchCoverPhase.Settling, 1f, 1f, loadingSeen, settleEnd)
            }
            nowMs < fadeEnd -> {
                phase = SwitchCoverPhase.Fading
                // Example: settleEnd 1250 gives alpha 0.75 at 1300 and 0.5 at 1350, falling
                // linearly to 0 at 1450.
                val alpha = 1f - (nowMs - settleEnd).toFloat() / SWITCH_COVER_FADE_MS
                SwitchCoverHoldFrame(SwitchCoverPhase.Fading, alpha.coerceIn(0f, 1f), 1f, loadingSeen, fadeEnd)
            }
            else -> {
                // Clearing the phase means later uncovered updates return None straight away
                // instead of running the windows again.
                phase = null
                loadingSeen = false
                SwitchCoverHoldFrame.None
            }
        }
    }
}

/**
 * [SwitchCoverHold] 的可观察持有者：输入由组合写入，[recompute] 按时间求出画面；
 * 只有阶段或强制加载变化时才递增 [discreteTick] 让读者重组，alpha 的逐帧变化经 [alpha] 读出。
 */
internal class SwitchCoverHoldState {
    private val hold = SwitchCoverHold()
    var discreteTick by mutableIntStateOf(0)
    var key: Any? = null
    var cover: Boolean = false
    var coverWithLoading: Boolean = false
    var loadingAllowed: Boolean = true
    var morphMs: Long = 0L
    var composed: SwitchCoverHoldFrame = SwitchCoverHoldFrame.None
    // Snapshot state, so draw-phase readers of [alpha] are invalidated on every recompute.
    private var latest: SwitchCoverHoldFrame by mutableStateOf(SwitchCoverHoldFrame.None)

    /**
     * update reads the input fields as they are at call time, so the inputs must be written before
     * this is called; latest is replaced with every result.
     */
    fun recompute(nowMs: Long): SwitchCoverHoldFrame =
        hold.update(key, cover, coverWithLoading, nowMs, loadingAllowed, morphMs).also { latest = it }

    val phase: SwitchCoverPhase? get() = latest.phase
    val coverShown: Boolean get() = latest.coverShown
    val forceLoading: Boolean get() = latest.forceLoading
    /**
     * Reads snapshot state through latest, so a reader recomposes or redraws when a recompute
     * enters or leaves Fading.
     */
    val fadingNow: Boolean get() = latest.phase == SwitchCoverPhase.Fading
    val alpha: Float get() = latest.alpha
}
