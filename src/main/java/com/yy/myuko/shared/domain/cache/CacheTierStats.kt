package com.yy.myuko.shared.domain.cache

import com.yy.myuko.core.platform.logger

/**
 * Per-tier hit/stripped/miss counts for the cache tiers [Tier.StrongDetail]
 * and [Tier.WeakHome]. Callers mark outcomes through [record]; the formatted
 * `cache_tier` line goes to [sink], so tests can inject a capturing sink
 * instead of using the process-wide [process].
 *
 * Thread-safe: the count slots are guarded by [lock]; the per-tier snapshot
 * line is formatted under the same lock. [record] emits a line on the first
 * event and every [logEvery]-th event of each tier. The process-wide
 * instance logs each line at info level.
 */
class CacheTierStats(
    private val logEvery: Long = 20,
    private val sink: (String) -> Unit,
) {
    private val lock = Any()
    private val counts = LongArray(Tier.entries.size * Outcome.entries.size)

    /**
     * Row-major layout where each tier owns consecutive slots, e.g. WeakHome/Miss is 1*3+2 = 5.
     */
    private fun slot(tier: Tier, outcome: Outcome) = tier.ordinal * Outcome.entries.size + outcome.ordinal

    fun record(tier: Tier, outcome: Outcome) {
        val line = synchronized(lock) {
            counts[slot(tier, outcome)]++
            val total = Outcome.entries.sumOf { counts[slot(tier, it)] }
            // Emits on a tier's first event and whenever its total is a multiple of logEvery.
            // logEvery must be nonzero.
            if (total == 1L || total % logEvery == 0L) line(tier, total) else null
        }
        // Sink invoked outside the lock.
        line?.let(sink)
    }

    /** Caller holds [lock]. */
    private fun line(tier: Tier, total: Long): String {
        val hit = counts[slot(tier, Outcome.Hit)]
        val stripped = counts[slot(tier, Outcome.Stripped)]
        val miss = counts[slot(tier, Outcome.Miss)]
        // Stripped counts toward the rate, and integer division floors, e.g. 7 hit + 2 stripped of
        // 20 gives 45%.
        return "cache_tier tier=${tier.tag} total=$total hit=$hit stripped=$stripped " +
            "miss=$miss hit_rate=${(hit + stripped) * 100 / total}%"
    }

    /** Per-tier read outcome. */
    enum class Outcome { Hit, Stripped, Miss }

    enum class Tier(val tag: String) {
        StrongDetail("strong_detail"),
        WeakHome("weak_home"),
    }

    companion object {
        private val log = logger("CacheTier")

        val process = CacheTierStats(
            sink = { log.i { it } },
        )
    }
}
