package com.yy.myuko.feature.danmaku.ui

/**
 * Decides, once per drawn frame, whether the hit region of the danmaku is published again: at once
 * when hit targets appear or go away, and while there are targets at most every [intervalMs], so
 * the region follows moving danmaku without being rebuilt each frame.
 */
class HitRegionPacer(private val intervalMs: Long = DEFAULT_INTERVAL_MS) {
    private var hadTargets = false
    private var lastPublishMs = Long.MIN_VALUE

    /** A frame was drawn at [nowMs], with [hasTargets] hit targets or none; true when the region is to be republished. */
    fun onFrame(hasTargets: Boolean, nowMs: Long): Boolean {
        val changed = hasTargets != hadTargets
        hadTargets = hasTargets
        val due = hasTargets && (lastPublishMs == Long.MIN_VALUE || nowMs - lastPublishMs >= intervalMs)
        if (!changed && !due) return false
        lastPublishMs = nowMs
        return true
    }

    private companion object {
        const val DEFAULT_INTERVAL_MS = 100L
    }
}
