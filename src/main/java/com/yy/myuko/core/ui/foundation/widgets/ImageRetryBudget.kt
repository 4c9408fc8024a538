package com.yy.myuko.core.ui.foundation.widgets

import kotlin.time.TimeSource

/**
 * Bounded per-URL reload budget. Tracks load attempts and network failures per key (at most
 * 2000 keys, oldest evicted first); all budgets are wiped when the network generation changes.
 */
internal object ImageRetryBudget {
    private val origin = TimeSource.Monotonic.markNow()
    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Starts at 0, so an initial generation of 0 does not clear anything.
     */
    private var lastGeneration = 0

    private var nowMillis: () -> Long = { origin.elapsedNow().inWholeMilliseconds }

    private fun entryLocked(key: String, host: String?): Entry {
        // Evicts the oldest inserted key only when a new key would push the map past MAX, so the
        // size never exceeds 2000. getOrPut does not reorder existing keys.
        if (entries.size >= MAX && key !in entries) entries.remove(entries.keys.first())
        return entries.getOrPut(key) { Entry(host, 0) }
    }

    fun attempts(key: String): Int = synchronized(lock) { entries[key]?.attempts ?: 0 }

    fun isNetworkGated(key: String): Boolean = synchronized(lock) {
        entries[key]?.let {
            // Gated for 48 s after the latest failure once three have been recorded. For example,
            // a third failure at 10_000 ms gates until 58_000 ms.
            it.networkFailures >= 3 && nowMillis() - it.lastNetworkFailureAt < 48_000
        } ?: false
    }

    // A change of network generation wipes every per-URL budget.
    fun onNetworkGeneration(generation: Int) = synchronized(lock) {
        if (generation != lastGeneration) {
            lastGeneration = generation
            entries.clear()
        }
    }

    /**
     * Clears this URL's entry and, once per entry, resets the attempt and network-failure
     * counters of other URLs on the same host.
     */
    fun onSuccess(key: String, host: String?) = synchronized(lock) {
        entries.remove(key)
        if (host == null) return@synchronized
        entries.values.forEach {
            // hostResetUsed is never cleared, so each entry gets one host reset until the entry is
            // removed.
            if (it.host == host && !it.hostResetUsed) {
                it.attempts = 0
                it.networkFailures = 0
                it.hostResetUsed = true
            }
        }
    }

    fun recordAttempt(key: String, host: String?): Unit = synchronized(lock) {
        entryLocked(key, host).attempts++
    }

    /** Returns true exactly when this failure is the third recorded network failure for the key. */
    fun recordNetworkFailure(key: String, host: String?): Boolean = synchronized(lock) {
        // Later failures return false because the count has moved past 3.
        entryLocked(key, host).apply {
            networkFailures++
            lastNetworkFailureAt = nowMillis()
        }.networkFailures == 3
    }

    class Entry(
        val host: String?,
        var attempts: Int,
        var hostResetUsed: Boolean = false,
        var networkFailures: Int = 0,
        var lastNetworkFailureAt: Long = 0L,
    )

    private const val MAX = 2_000
}
