package com.garlenex.player.monitor

/** Timing of one playback for [MetricsReport]: time to first frame, stutters and their total length. */
class PlaybackMetrics {
    @Volatile var firstFrameMs: Long = -1L
        private set
    @Volatile var bufferingCount: Int = 0
        private set
    @Volatile var bufferingDurationMs: Long = 0L
        private set

    fun recordFirstFrame(ms: Long) {
        firstFrameMs = ms
    }

    fun recordStutter(durationMs: Long) {
        bufferingCount++
        bufferingDurationMs += durationMs
    }

    fun reset() {
        firstFrameMs = -1L
        bufferingCount = 0
        bufferingDurationMs = 0L
    }
}
