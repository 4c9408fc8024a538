package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts swaps per host (case-insensitive) inside a rolling [windowMs] and reports when
 * [threshold] of them have accumulated. A firing clears the host, so counting starts fresh.
 */
class LineTrickleStreak(
    private val windowMs: Long = 120_000,
    private val threshold: Int = 3,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /** One process-wide streak. */
        val Shared = LineTrickleStreak()
    }
    private val swapsByHost = ConcurrentHashMap<String, ArrayDeque<Long>>()

    /**
     * Record one swap for [host]. Returns the count when the streak reached the threshold
     * (and atomically clears the host so a fresh streak starts), null otherwise.
     */
    fun onSwap(host: String): Int? {
        val t = now()
        var fired: Int? = null
        // compute is atomic per host, so concurrent swaps never lose a timestamp, and the
        // unsynchronized deque is only touched inside it.
        swapsByHost.compute(host.lowercase()) { _, deque ->
            val d = deque ?: ArrayDeque()
            d.addLast(t)
            // Strict >, so a swap exactly windowMs old still counts: swaps at 0, 60000 and 120000
            // fire with 3.
            while (d.isNotEmpty() && t - d.first() > windowMs) d.removeFirst()
            if (d.size >= threshold) {
                fired = d.size
                d.clear()
            }
            d
        }
        return fired
    }
}
