package com.yy.myuko.feature.videoplayer.player

/**
 * The kernel's has-video report for the engine now playing. A report that arrives while the
 * previous engine's stale events drain belongs to that engine and is not taken.
 */
internal class KernelHasVideo {
    /** True once the current engine reported a source without video. */
    @Volatile
    var reportsNoVideo: Boolean = false
        private set

    /** Takes [hasVideo] unless stale events are draining; returns whether it was taken. */
    fun onReported(hasVideo: Boolean, drainingStaleEvents: Boolean): Boolean {
        if (drainingStaleEvents) return false
        reportsNoVideo = !hasVideo
        return true
    }

    /** Forgets the report, e.g. when the engine is switched or a new play starts. */
    fun clear() {
        reportsNoVideo = false
    }
}
