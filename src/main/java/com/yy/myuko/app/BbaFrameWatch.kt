package com.yy.myuko.app

// Stall-detection state for the frame watchdog, driven by the caller's clock.
class BbaFrameWatch(
    private val watchMs: Long = WATCH_MS,
    private val tickMs: Long = 500L,
) {
    private var resumedAt = 0L
    private var pendingSince: Long? = null
    private var stalls = 0

    fun start(nowMs: Long) {
        resumedAt = nowMs
        pendingSince = null
        stalls = 0
    }

    // Report whether it was pending so the caller can decide to removeFrameCallback.
    fun clearPending(): Boolean = (pendingSince != null).also { pendingSince = null }

    // A drawn frame resets the stall timer without ending the watch window.
    fun onFrame() {
        pendingSince = null
    }

    // Called on each watchdog tick. Returns whether a frame is stalled, how long, the running stall
    // count, elapsed-since-resume, whether a new callback should be armed, and whether to keep
    // watching.
    fun tick(nowMs: Long): Tick {
        val noticedAt = pendingSince
        // A stall counts only once a requested frame is at least tickMs old. With a request armed
        // at 1000 and no frame by the tick at 1500, this gives stalledMs=500 and stalls=1.
        val stalledMs = if (noticedAt != null && nowMs - noticedAt >= tickMs) {
            stalls++
            nowMs - noticedAt
        } else {
            null
        }
        // While a request stays pending it is not re-armed, so the next tick at 2000 reports 1000
        // ms and stalls=2.
        val postFrame = pendingSince == null
        if (postFrame) pendingSince = nowMs
        val sinceResumeMs = nowMs - resumedAt
        // keepWatching turns false once sinceResumeMs reaches watchMs (8000).
        return Tick(stalledMs, stalls, sinceResumeMs, postFrame, sinceResumeMs < watchMs)
    }

    data class Tick(
        val stalledMs: Long?,
        val stalls: Int,
        val sinceResumeMs: Long,
        val postFrame: Boolean,
        val keepWatching: Boolean,
    )

    companion object {
        private const val WATCH_MS = 8000L
    }
}
