package com.yy.myuko.feature.videoplayer.player

/**
 * Judgment thresholds for the mid-playback segment stall observer.
 */
data class SegmentStallThresholds(
    /** In-flight deadline for a segment download that STARTED but has not finished. */
    val inFlightMs: Long = 12_000,
    /** Detection threshold on a FINISHED download. */
    val windowMs: Long = 8_000,
    /** Floor over the real encode rate for the low-rate condition. */
    val rateFactor: Double = 0.5,
    /** Buffered-ahead bar above which elapsed is not a stall. */
    val lowBufferMs: Long = 5_000,
    /** Continuous zero-byte span threshold. */
    val zeroByteAcrossMs: Long = 8_000,
) {
    /**
     * Empty, but it lets extension functions be declared on SegmentStallThresholds.Companion.
     */
    companion object
}
