/*
 * Keeps a per-host map of slow IPs to expiry times, plus a counter that SlowPeerPool reads to know
 * when to rebuild. mark inserts or refreshes entries, while hasAny and slowIps drop expired ones
 * as they read.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 慢 IP 缓存：按 host 记录慢 IP 及其过期时间，供专用连接池判断。
 *
 * - 条目带过期时间，hasAny() / slowIps() 自动清除过期条目
 * - 按 host 限容，超出时移除最早过期的条目，防止内存无限增长
 */
internal object SlowPeers {
    private val byHost = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
    private val generationCounter = AtomicLong()
    private var ttlMs: Long = 300_000L
    private var now: () -> Long = { System.currentTimeMillis() }

    /** 清除过期条目，host 下已无条目时移除该 host；返回是否仍有慢 peer */
    fun hasAny(): Boolean {
        val t = now()
        for (host in byHost.keys) {
            byHost.computeIfPresent(host) { _, ips ->
                ips.entries.removeIf { it.value <= t }
                // Returning null removes the host key, so byHost empties once all its entries
                // expire.
                if (ips.isEmpty()) return@computeIfPresent null
                ips
            }
        }
        return byHost.isNotEmpty()
    }

    /** 新 IP 入表、原条目已过期或 force 时 generation+1；刷新未过期 IP 的 TTL 不递增 */
    fun mark(host: String?, ip: String?, force: Boolean) {
        if (host.isNullOrBlank() || ip.isNullOrBlank()) return
        val key = host.lowercase(Locale.ROOT)
        byHost.compute(key) { _, existing ->
            val map = existing ?: ConcurrentHashMap()
            val t = now()
            val prev = map.put(ip, t + ttlMs)
            // With a ttl of 300000, a new IP marked at t=1000 expires at 301000 and bumps
            // generation; marking it again at t=2000 only moves its expiry.
            if (force || prev == null || prev <= t) generationCounter.incrementAndGet()
            // Caps each host at eight IPs by evicting the soonest-expiring one; this eviction does
            // not bump generation.
            if (map.size > 8) {
                map.entries.minByOrNull { it.value }?.let { map.remove(it.key) }
            }
            map
        }
    }

    /** 慢 IP 集合单调递增的版本号 */
    val generation: Long get() = generationCounter.get()

    fun slowIps(host: String): Set<String> {
        val key = host.lowercase(Locale.ROOT)
        val ips = byHost[key] ?: return emptySet()
        val t = now()
        // Prunes the shared map in place, but a host left empty stays until hasAny runs.
        ips.entries.removeIf { it.value <= t }
        return ips.keys.toSet()
    }
}
