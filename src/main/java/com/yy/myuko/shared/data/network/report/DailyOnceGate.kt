/*
 * Admits a key at most once per time window, returning the decision and the pruned map of
 * last-admitted times.
 */
package com.yy.myuko.shared.data.network.report

internal object DailyOnceGate {
    fun admit(
        key: String,
        nowMs: Long,
        seen: Map<String, Long>,
        ttlMs: Long = 86_400_000L,
        maxEntries: Int = 64,
    ): Pair<Boolean, Map<String, Long>> {
        // Drops entries dated in the future or older than ttlMs; an admitted key is stored,
        // keeping the newest maxEntries.
        val live = seen.filterValues { it <= nowMs && nowMs - it < ttlMs }
        if (key in live) return false to live
        return true to (live + (key to nowMs))
            .entries
            .sortedByDescending { it.value }
            .take(maxEntries)
            .associate { it.key to it.value }
    }
}
