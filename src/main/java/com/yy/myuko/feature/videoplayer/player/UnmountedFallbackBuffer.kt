package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord

/**
 * Fallback records that came while no surface was mounted, held until a mount on an active,
 * foreground page takes them. Records older than [maxAgeMs] or past [capacity] are dropped.
 */
internal class UnmountedFallbackBuffer(
    private val nowMs: () -> Long,
    private val maxAgeMs: Long = 60_000L,
    private val capacity: Int = 8,
) {
    private val held = ArrayDeque<Pair<Long, EngineFallbackRecord>>()

    @Synchronized
    fun hold(record: EngineFallbackRecord) {
        held.addLast(nowMs() to record)
        while (held.size > capacity) held.removeFirst()
    }

    /** The held records still within their age, oldest first; the buffer is emptied. */
    @Synchronized
    fun takeOnMounted(): List<EngineFallbackRecord> {
        val now = nowMs()
        val records = held.filter { now - it.first <= maxAgeMs }.map { it.second }
        held.clear()
        return records
    }

    @Synchronized
    fun clear() {
        held.clear()
    }
}
