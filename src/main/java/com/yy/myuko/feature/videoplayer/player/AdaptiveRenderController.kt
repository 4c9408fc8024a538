package com.yy.myuko.feature.videoplayer.player

/**
 * Adaptive rendering: while the video goes through the GL path, frames dropped on the way to the
 * screen above [dropRatio] of those released, for [badTicks] ticks in a row, switch rendering to
 * direct output as the automatic mode ([RenderModeStore.setAutoMode]); once per media.
 */
internal class AdaptiveRenderController(
    /** Frames presented and released so far; null while unknown. */
    private val frames: () -> Pair<Long, Long>?,
    private val onGlPath: () -> Boolean,
    private val log: (String) -> Unit,
    private val setAuto: (RenderMode, String) -> String? = RenderModeStore::setAutoMode,
    private val dropRatio: Double = 0.2,
    private val badTicks: Int = 3,
) {
    private var last: Pair<Long, Long>? = null
    private var bad = 0
    private var switched = false

    /** A new media starts: counting starts over and the switch may happen again. */
    fun onNewMedia() {
        last = null
        bad = 0
        switched = false
    }

    /** One tick (once a second). */
    fun onTick() {
        if (switched) return
        val now = frames() ?: return
        val previous = last
        last = now
        if (previous == null || !onGlPath()) {
            bad = 0
            return
        }
        val released = now.second - previous.second
        if (released <= 0L) return
        val dropped = (released - (now.first - previous.first)).coerceAtLeast(0L)
        bad = if (dropped.toDouble() / released > dropRatio) bad + 1 else 0
        if (bad < badTicks) return
        switched = true
        val label = setAuto(RenderMode.DIRECT, "adaptive_drop")
        log("adaptive_render switch=${label ?: "none"} dropped=$dropped released=$released")
    }
}
