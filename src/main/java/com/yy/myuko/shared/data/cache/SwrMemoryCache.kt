/*
 * Entries sit in an access-ordered LinkedHashMap guarded by its own monitor, and getOrFetch layers
 * fresh, fetch and stale fallback on top of it.
 */
package com.yy.myuko.shared.data.cache

/**
 * 进程内 LRU 缓存（最多 [maxSize] 条）。条目写入后 [ttl] 毫秒内为新鲜；过期条目仍留作失败时的兜底
 * （stale-if-error），直到被挤出或清掉。
 */
class SwrMemoryCache<K, V>(
    private val ttl: (V) -> Long,
    private val maxSize: Int,
    private val currentTimeMs: () -> Long,
) {
    private class Entry<V>(val value: V, val savedAtMs: Long)

    /**
     * Access order plus removeEldestEntry means that once an insert pushes the size past maxSize,
     * the least recently read or written entry is dropped; reads through fresh and stale also
     * count as access.
     */
    private val entries = object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>?): Boolean = size > maxSize
    }

    /** 新鲜值；没有或已过期为 null。 */
    fun fresh(key: K): V? = synchronized(entries) {
        val entry = entries[key] ?: return null
        val age = currentTimeMs() - entry.savedAtMs
        // Freshness is inclusive and decided per value: with a ttl of 5000 and a save at 1000, the
        // entry is fresh through 6000 but not at 6001. A negative age is never fresh.
        entry.value.takeIf { age in 0..ttl(entry.value) }
    }

    /** 任意年龄的值（含过期）。 */
    fun stale(key: K): V? = synchronized(entries) { entries[key]?.value }

    fun put(key: K, value: V) {
        synchronized(entries) { entries[key] = Entry(value, currentTimeMs()) }
    }

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    /** Drops every entry whose key matches [predicate]. */
    fun invalidateWhere(predicate: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeAll(predicate) }
    }

    /**
     * 新鲜则直接返回；否则调 [fetch]。[unwrap] 取得到值时写入缓存；拉取失败（[unwrap] 为 null）
     * 而有旧值时返回旧值，没有旧值时返回失败结果本身。
     */
    suspend fun <R> getOrFetch(
        key: K,
        wrap: (V) -> R,
        unwrap: (R) -> V?,
        fetch: suspend () -> R,
    ): R {
        fresh(key)?.let { return wrap(it) }
        // The lock is not held across fetch, so concurrent misses on one key each call fetch.
        val result = fetch()
        val value = unwrap(result)
        if (value != null) {
            put(key, value)
            return result
        }
        return stale(key)?.let(wrap) ?: result
    }
}
