/*
 * Watches whether playback really starts after an episode is picked or switched. Each call to
 * observe feeds in one snapshot of time, position and transport state. The watch keeps the first
 * position, the time the position first moved past it, the largest advance, a short state sequence
 * and whether the device ever stopped. Once nowMs is at least windowMillis past startedAtMillis,
 * observe returns a single event map that merges base with these facts, and after that it returns
 * null. nowMs must come from the same clock as startedAtMillis.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.upnp.TransportState

/**
 * 「选集/切集是否真的开始播放」的进度观察器（与时钟解耦：传入 `nowMs`）。
 *
 * 每个快照喂入：[nowMs] + [position] + [state]。
 * 窗口满（距 [startedAtMillis] ≥ [windowMillis]）时**返回一条定稿事件**，之后一律 null。
 *
 * 这里只记录事实，**不下结论**。
 */
class CastPlayWatch(
    private val startedAtMillis: Long,
    /** 固定字段：定稿事件里原样带上（由调用方定） */
    private val base: Map<String, String>,
    private val windowMillis: Long = 30_000L,
) {
    private var firstPosition: Int? = null
    private var firstMoveAt: Long? = null
    private var maxAdvance = 0
    private var stoppedEarly = false
    private val states = ArrayList<String>()
    private var positionKnown = false
    private var done = false

    /**
     * 喂入一个节拍快照。产出定稿时返回事件 map，否则 null。
     */
    internal fun observe(nowMs: Long, position: Int?, state: TransportState?): Map<String, String>? {
        if (done) return null
        if (position != null) {
            positionKnown = true
            // The first non-null position becomes the baseline, and advance is measured from it,
            // so positions 120 then 125 give an advance of 5.
            val first = firstPosition ?: position.also { firstPosition = it }
            val advanced = position - first
            if (advanced > 0 && firstMoveAt == null) firstMoveAt = nowMs
            if (advanced > maxAdvance) maxAdvance = advanced
        }
        state?.stateName()?.let { name ->
            if (states.lastOrNull() != name && states.size < MAX_STATES) states.add(name)
            if (state == TransportState.Stopped || state == TransportState.NoMediaPresent) {
                // This flag stays set even if playback resumes later in the window.
                stoppedEarly = true
            }
        }
        // The snapshot that reaches the window is recorded above before the event is built.
        if (nowMs - startedAtMillis < windowMillis) return null
        done = true
        // Keys in the summary map replace keys of the same name in base. first_play_ms is "x" when
        // the position never moved.
        return base + mapOf(
            "adv" to when {
                !positionKnown -> "?"      // 从未拿到位置：无法判（区别于读到了但为 0）
                maxAdvance >= 3 -> "1"     // 进度至少前进 3 才算起播，更小的抖动不计
                else -> "0"
            },
            "first_play_ms" to (firstMoveAt?.let { (it - startedAtMillis).coerceAtLeast(0L).toString() } ?: "x"),
            "states" to states.joinToString(">").ifEmpty { "-" },
            "stop_early" to (if (stoppedEarly) "1" else "0"),
            "pos_ok" to (if (positionKnown) "1" else "0"),
        )
    }

    /** TransportState → 简短词（避免把 data object 的具体类名漏进事件） */
    private fun TransportState.stateName(): String? = when (this) {
        TransportState.Playing -> "PLAYING"
        TransportState.PausedPlayback -> "PAUSED"
        TransportState.Transitioning -> "TRANSITIONING"
        TransportState.Stopped -> "STOPPED"
        TransportState.NoMediaPresent -> "NO_MEDIA"
        else -> "OTHER"
    }

    companion object {
        /** 状态序列最多记录的条数 */
        private const val MAX_STATES = 8
    }
}
