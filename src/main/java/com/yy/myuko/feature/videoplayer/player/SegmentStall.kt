package com.yy.myuko.feature.videoplayer.player

/**
 * One finished HLS segment download that blocked playback: the per-host stall-ledger record.
 *
 * @param host host of the finished request (ledger key)
 * @param bufferAheadMs buffered media ahead of playback when the segment finished; null when unknown
 */
data class SegmentStall(
    val host: String,
    val segment: String,
    val reason: String,
    val elapsedMs: Long,
    val bytes: Long,
    val kbps: Long,
    val bufferAheadMs: Long?,
) {
    /**
     * Empty, but it lets extension functions be declared on SegmentStall.Companion.
     */
    companion object
}
