package com.garlenex.player.internal.abr

/** Estimates bandwidth (kbps) from transfer samples. */
interface BandwidthMeter {
    /** Current estimate in kbps; 0 before the first sample. */
    fun getBitrateEstimate(): Long

    /** Records that [bytes] arrived in [elapsedMs]. */
    fun recordSample(elapsedMs: Long, bytes: Long)
}
