/*
 * Keeps resolved values in memory per key so each can be consumed once. put stamps a value with
 * nowMs and places it last in insertion order, take removes it and returns it with its age if
 * still fresh, and contains only checks freshness. Every access holds the same lock, so a value is
 * handed to at most one taker.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.core.platform.currentTimeMillis

import java.util.LinkedHashMap

/**
 * 预取/点击侧的「已解析但未消费」结果。
 *
 * 进程内、按 key 一次性消费；与 [PrefetchOriginalUrlHint]（多次 peek）语义不同，**命中后即移除**。
 * 超过 [maxEntries] 时淘汰最早写入的条目；超出 TTL 或时钟回退的条目视作未命中。
 */
class PrefetchLuaResultMemo<V : Any>(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    data class Key(
        val videoId: String,
        val code: String,
        val episodeNum: Int,
        val quality: String,
        val luaScript: String,
        val originalUrl: String,
        val identity: String,
    )

    class Entry<V>(val value: V, val atMs: Long)

    class Taken<V>(val value: V, val ageMs: Long)

    private val lock = Any()
    private val entries = LinkedHashMap<Key, Entry<V>>()

    /** 不消费、看一眼是否有 TTL 内的条目。 */
    fun contains(key: Key): Boolean =
        synchronized(lock) {
            /**
             * Freshness is the inclusive range 0..ttlMs, so a negative age from a clock that moved
             * back counts as absent, yet the entry stays stored.
             */
            entries[key]?.let { (nowMs() - it.atMs) in 0..ttlMs } ?: false
        }

    fun put(
        key: Key,
        value: V,
    ) {
        synchronized(lock) {
            // LinkedHashMap keeps the first insertion position when a key is re-put, so removing
            // first moves a refreshed key to the newest end.
            entries.remove(key)
            entries[key] = Entry(value, nowMs())
            // With maxEntries 4, a fifth distinct put evicts the key written earliest.
            while (entries.size > maxEntries) {
                val oldest = entries.keys.first()
                entries.remove(oldest)
            }
        }
    }

    /** 命中后即 remove；过期返 null + remove。`ageMs` 区间校验与 [PrefetchOriginalUrlHint] 对齐。 */
    fun take(key: Key): Taken<V>? =
        synchronized(lock) {
            // The entry is removed before the age check, so an expired value is discarded instead
            // of left behind.
            val entry = entries.remove(key) ?: return null
            val age = nowMs() - entry.atMs
            if (age !in 0..ttlMs) return null
            Taken(entry.value, age)
        }

    companion object {
        /**
         * 600_000 ms is ten minutes.
         */
        private const val DEFAULT_TTL_MS: Long = 600_000L
        private const val DEFAULT_MAX_ENTRIES: Int = 4
    }
}
