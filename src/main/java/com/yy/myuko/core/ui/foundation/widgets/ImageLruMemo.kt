package com.yy.myuko.core.ui.foundation.widgets

/**
 * A small thread-safe memo that keeps the [maxEntries] most recently used entries.
 */
class ImageLruMemo<K : Any, V : Any>(private val maxEntries: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxEntries
    }

    operator fun get(key: K): V? = synchronized(map) { map[key] }

    operator fun set(key: K, value: V) {
        synchronized(map) { map[key] = value }
    }

    /** The value for [key], computed by [compute] (outside the lock) and stored when missing. */
    fun getOrPut(key: K, compute: (K) -> V): V {
        get(key)?.let { return it }
        val value = compute(key)
        synchronized(map) { map.putIfAbsent(key, value) }
        return value
    }
}

/** Whether [throwable] or one of its first eight causes is an out-of-memory error. */
internal fun isOutOfMemoryFailure(throwable: Throwable?): Boolean {
    var current = throwable
    var depth = 0
    while (current != null && depth < 8) {
        if (current is OutOfMemoryError) return true
        current = current.cause
        depth++
    }
    return false
}
