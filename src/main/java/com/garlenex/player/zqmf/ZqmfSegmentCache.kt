package com.garlenex.player.zqmf

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * In-memory LRU cache for ZQMF segment bytes.
 *
 * Evicts the least recently used entry when capacity is exceeded.
 * Evicted entries have their byte arrays zeroed immediately.
 * No disk caching — process death drops everything.
 */
class ZqmfSegmentCache(private val maxEntries: Int = 5) {

    private val cache = ConcurrentHashMap<Int, ByteArray>()
    private val order = ConcurrentLinkedDeque<Int>()

    /**
     * get and put lock together so the map and the order deque change in step.
     */
    @Synchronized
    fun get(index: Int): ByteArray? {
        val data = cache[index] ?: return null
        // Touch: move to end (most recently used)
        order.remove(index)
        order.addLast(index)
        return data
    }

    /**
     * Not synchronized; reads only the map, never the order deque.
     */
    fun getCachedIndices(): IntArray {
        // ConcurrentHashMap provides weakly-consistent iteration —
        // returns a snapshot that may miss concurrent writes but won't crash.
        return cache.keys.toIntArray()
    }

    @Synchronized
    fun put(index: Int, data: ByteArray) {
        // Dropping the old position keeps each index in the deque once, so eviction never removes
        // an index that was re-put.
        if (cache.containsKey(index)) {
            order.remove(index)
        }
        cache[index] = data
        order.addLast(index)

        // Evict oldest until within capacity — zero each evicted byte array
        // so segment data doesn't linger in heap.
        while (cache.size > maxEntries) {
            val oldest = order.pollFirst() ?: break
            // With maxEntries 5, a sixth distinct put evicts the least recently touched index and
            // zeroes its bytes.
            cache.remove(oldest)?.let { it.fill(0) }
        }
    }
}
