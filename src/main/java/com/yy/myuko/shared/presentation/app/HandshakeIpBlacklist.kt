package com.yy.myuko.shared.presentation.app

import android.os.SystemClock
import java.net.InetAddress

/**
 * In-memory blacklist of IPs whose TLS handshake failed, plus the hosts that recently had such a
 * failure. Entries expire after [ttlMs] on the injectable [nowMs] clock, so it is unit-testable;
 * each map holds at most [maxEntries] entries.
 */
class HandshakeIpBlacklist(
    private val ttlMs: Long = 5 * 60 * 1000L,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val maxEntries: Int = 256,
) {
    // Guards both maps.
    private val lock = Any()
    private val ipUntil = HashMap<String, Long>()
    private val hostUntil = HashMap<String, Long>()

    // An entry whose expiry equals now counts as expired and is removed on read.
    private fun HashMap<String, Long>.alive(key: String): Boolean = synchronized(lock) {
        val until = get(key) ?: return false
        if (nowMs() >= until) { remove(key); false } else true
    }

    // Not locked itself; callers must already hold lock, as recordFailure does.
    private fun HashMap<String, Long>.put(key: String, expiresAt: Long, now: Long) {
        // Hard cap: evict expired entries first; if still at capacity, drop the soonest-to-expire one.
        if (size >= maxEntries && !containsKey(key)) {
            values.removeAll { it <= now }
            // Only reached when nothing has expired yet; the entry closest to expiry goes.
            if (size >= maxEntries) entries.minByOrNull { it.value }?.key?.let { remove(it) }
        }
        this[key] = expiresAt
    }

    /** True if [ip] is still within its blacklist window (expired entries are lazily evicted). */
    fun isBlacklisted(ip: InetAddress): Boolean = ipUntil.alive(ip.hostAddress ?: "")

    /** True if [host] recently had a handshake failure. */
    fun isHostTroubled(host: String): Boolean = hostUntil.alive(host)

    /**
     * Blacklist [ip] and mark [host] troubled, both for [ttlMs].
     */
    fun recordFailure(host: String, ip: InetAddress) = synchronized(lock) {
        // One clock reading gives the ip and host entries the same expiry.
        val now = nowMs()
        ipUntil.put(ip.hostAddress ?: "", now + ttlMs, now)
        hostUntil.put(host, now + ttlMs, now)
    }
}
