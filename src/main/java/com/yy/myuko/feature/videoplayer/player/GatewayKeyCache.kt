package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * 按 keyUri 暂存 HLS 解密 key 的短 TTL 内存缓存。
 *
 * 内存 only、epoch-ms TTL、条数硬上限。
 *
 * 纯逻辑，epoch-ms 由调用方注入。
 */
internal object GatewayKeyCache {

    /** 时效：存入后超此数（或时间倒流）视为过期。 */
    private const val TTL_MS: Long = 10 * 60 * 1000L

    /** 条数硬上限。 */
    private const val MAX_ENTRIES: Int = 16

    /** 单 key 字节上限。 */
    private const val MAX_KEY_BYTES: Int = 64

    class Entry(val bytes: ByteArray, val storedAtMs: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** 命中且未过期返回 key 字节的拷贝；miss 返回 null，过期则移除该条并返回 null。 */
    fun get(keyUri: String, nowMs: Long): ByteArray? {
        val entry = entries[keyUri] ?: return null
        val age = nowMs - entry.storedAtMs
        /**
         * Negative age (clock went back) counts as expired too, while exactly TTL_MS old is still
         * valid.
         */
        if (age !in 0..TTL_MS) {
            // Two-argument remove drops only this entry, so a fresh value put concurrently for the
            // same key survives.
            entries.remove(keyUri, entry)
            return null
        }
        return entry.bytes.copyOf()
    }

    /**
     * 暂存 key 的拷贝。返回 false 当且仅当字节为空或 > [MAX_KEY_BYTES]。
     * [nowMs] 同时作淘汰基准：过期条目全清后仍满且 keyUri 是新键，则逐出最老一条。
     */
    fun put(keyUri: String, bytes: ByteArray, nowMs: Long): Boolean {
        if (bytes.isEmpty() || bytes.size > MAX_KEY_BYTES) return false
        entries.entries.removeAll { nowMs - it.value.storedAtMs !in 0..TTL_MS }
        // Overwriting an existing key doesn't grow the map, so it needs no eviction.
        if (entries.size >= MAX_ENTRIES && !entries.containsKey(keyUri)) {
            entries.entries.minByOrNull { it.value.storedAtMs }?.let {
                entries.remove(it.key, it.value)
            }
        }
        entries[keyUri] = Entry(bytes.copyOf(), nowMs)
        return true
    }
}
