package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks zero-byte spans per segment uri across back-to-back requests for the same uri: a request joins the current span
 * unless the previous request for that uri ended more than [rejoinGapMs] earlier. Once more than 64 uris are tracked,
 * entries older than [staleMs] are pruned on access.
 */
internal class SegmentZeroByteTracker(
    private val staleMs: Long = 120_000,
    private val rejoinGapMs: Long = 3_000,
) {
    private val since = ConcurrentHashMap<String, Long>()
    private val endedAt = ConcurrentHashMap<String, Long>()

    /** [uri]'s request opened. Continues the current span unless the last [end] lies more than [rejoinGapMs] back, in
     * which case a FRESH span starts. */
    fun begin(uri: String, nowMs: Long) {
        // Prune stale entries once the maps grow.
        if (since.size > 64) {
            // Staleness counts from the span's start, so a span open longer than staleMs is
            // dropped and restarts on the next begin.
            since.entries.removeIf { nowMs - it.value > staleMs }
            endedAt.entries.removeIf { nowMs - it.value > staleMs }
        }
        // Removing consumes the end stamp, so a later begin with no new end joins the span.
        val ago = endedAt.remove(uri)
        if (ago != null && nowMs - ago > rejoinGapMs) {
            // Long gap since the last end: a fresh span.
            since[uri] = nowMs
            return
        }
        // Near-instant rejoin or no end recorded: an existing span keeps accumulating.
        since.putIfAbsent(uri, nowMs)
    }

    /** Forgets [uri]'s span, so the NEXT request starts a fresh measurement. */
    fun clear(uri: String) {
        since.remove(uri)
        endedAt.remove(uri)
    }

    /** [uri]'s request ended: stamp when it stopped contributing. */
    fun end(uri: String, nowMs: Long) {
        // Ends for untracked or cleared uris are ignored, so they never create a gap.
        if (since.containsKey(uri)) endedAt[uri] = nowMs
    }

    /** The continuous zero-byte span for [uri] once it lasts [minMs]. Zero or negative disables. */
    fun zeroByteElapsed(uri: String, nowMs: Long, minMs: Long): Long? {
        if (minMs <= 0) return null
        // Example: begin at 1000, end at 2000, begin at 4000 (gap 2000 ≤ 3000) keeps 1000, so at
        // 9000 with minMs 8000 this returns 8000.
        val elapsed = since[uri]?.let { nowMs - it } ?: return null
        return elapsed.takeIf { it >= minMs }
    }

    companion object
}
