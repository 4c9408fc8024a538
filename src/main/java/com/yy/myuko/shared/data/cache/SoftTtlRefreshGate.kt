/*
 * Callers read currentGeneration before a fetch and pass it to markFetched afterward; all state
 * sits behind one lock.
 */
package com.yy.myuko.shared.data.cache

/**
 * 静默刷新的软 TTL 闸门：某 owner 上次拉取后 [ttlMs] 内跳过静默刷新。[invalidate] 递增代号，
 * 使之前开始的拉取不再记为已拉取。
 */
class SoftTtlRefreshGate(
    private val ttlMs: Long,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private var generation = 0L
    private val fetchedAt = HashMap<String, Long>()

    fun currentGeneration(): Long = synchronized(lock) { generation }

    /** A null owner (no account known) records nothing. */
    fun markFetched(owner: String?, generation: Long) = synchronized(lock) {
        if (owner != null && generation == this.generation) fetchedAt[owner] = nowMillis()
    }

    fun shouldSkip(owner: String?): Boolean = synchronized(lock) {
        val at = fetchedAt[owner ?: return false] ?: return false
        // Skips only while 0 <= age < ttlMs. With a ttl of 60000 and a fetch at 1000, the gate
        // skips at 60999 but not at 61000; a clock that went backwards never skips.
        nowMillis() - at in 0 until ttlMs
    }

    fun invalidate() = synchronized(lock) {
        generation++
        fetchedAt.clear()
    }

    companion object {
        /**
         * These are separate instances, so history and favorite never share fetch times or a
         * generation.
         */
        val history = SoftTtlRefreshGate(ttlMs = 60_000)
        val favorite = SoftTtlRefreshGate(ttlMs = 60_000)
    }
}
