package com.yy.myuko.feature.videoplayer.data

/**
 * Follows the playback position while it catches up to a resume target [targetMs]: it has
 * [arrived] once a sample lies within [ARRIVAL_TOLERANCE_MS] of the target, and [catchUpMs]
 * estimates from the last two samples how long reaching the target still takes.
 */
class ResumeArrivalTracker(val targetMs: Long) {
    /** The last sampled position; -1 before any sample. */
    var playingPosMs: Long = -1L
        private set
    private var lastAtMs: Long = -1L
    private var prevPosMs: Long = -1L
    private var prevAtMs: Long = -1L

    val arrived: Boolean
        get() = playingPosMs >= 0 && playingPosMs >= targetMs - ARRIVAL_TOLERANCE_MS

    fun offer(positionMs: Long, nowMs: Long) {
        if (positionMs < 0) return
        prevPosMs = playingPosMs
        prevAtMs = lastAtMs
        playingPosMs = positionMs
        lastAtMs = nowMs
    }

    /** Time left until the target at the observed pace; null without two advancing samples. */
    fun catchUpMs(): Long? {
        if (arrived) return 0L
        if (prevPosMs < 0 || prevAtMs < 0) return null
        val dPos = playingPosMs - prevPosMs
        val dT = lastAtMs - prevAtMs
        if (dPos <= 0 || dT <= 0) return null
        return (targetMs - playingPosMs) * dT / dPos
    }

    companion object {
        const val ARRIVAL_TOLERANCE_MS = 500L
    }
}
