/*
 * Remembers a script and URL hint per key for repeated lookups within a TTL. put stamps each hint
 * with nowMs, moves its key to the newest position and evicts the oldest writes beyond maxEntries.
 * peek drops stale entries as it finds them, and one lock guards all access.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.core.platform.currentTimeMillis

import java.util.LinkedHashMap

/**
 * 预取时记下的 `(luaScript, originalUrl)` 提示。
 *
 * 进程内、TTL 默认 1h，可多次 peek；过期条目在 peek 时移除。
 * 超过 [maxEntries] 时淘汰最早写入的条目。
 */
class PrefetchOriginalUrlHint(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    data class Key(
        val videoId: String,
        val code: String,
        val episodeNum: Int,
        val quality: String,
        val identity: String,
    )

    data class Hint(
        val luaScript: String,
        val originalUrl: String,
    )

    class Entry(val hint: Hint, val atMs: Long)

    private val lock = Any()
    private val entries = LinkedHashMap<Key, Entry>()

    fun peek(key: Key): Hint? =
        synchronized(lock) {
            val hit = entries[key] ?: return null
            val age = nowMs() - hit.atMs
            // 区间校验：过期或时钟回退都视作 miss，并移除该条目。
            if (age < 0 || age > ttlMs) {
                entries.remove(key)
                return null
            }
            /**
             * A fresh hit is left in place, so later peeks return the same hint until it ages out
             * or is evicted.
             */
            hit.hint
        }

    fun put(
        key: Key,
        hint: Hint,
    ) {
        synchronized(lock) {
            // Re-inserting an existing key would keep its old position, so it is removed first to
            // count as newest.
            entries.remove(key)
            entries[key] = Entry(hint, nowMs())
            while (entries.size > maxEntries) {
                val oldest = entries.keys.first()
                entries.remove(oldest)
            }
        }
    }

    companion object {
        /**
         * 60 × 60 × 1000 ms is one hour.
         */
        private const val DEFAULT_TTL_MS: Long = 60L * 60L * 1000L
        private const val DEFAULT_MAX_ENTRIES: Int = 8
    }
}
