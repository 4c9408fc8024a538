/*
 * Tracks image-host resolution failures in a map guarded by a single lock. record locks a host
 * once a later failure arrives between confirmGapMillis and ttlMillis after its first one.
 * isSkipped and tryClaimProbe read that lock, forget drops the entry and pruneExpired removes
 * expired locks. The changes and recovered counters are bumped outside the lock.
 */
package com.yy.myuko.core.ui.foundation.widgets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 图片主机解析失败记录器：同一 host 在 [ttlMillis] 内、相隔至少 [confirmGapMillis] 的两次失败后
 * 锁定 [ttlMillis]；锁定期内 [isSkipped] 为 true，并由 [tryClaimProbe] 每隔 [probeIntervalMillis]
 * 放行一次探测。
 */
class UnresolvedImageHosts(
    private val ttlMillis: Long = 300_000,
    private val confirmGapMillis: Long = 3_000,
    private val probeIntervalMillis: Long = 30_000,
    private val nowMillis: () -> Long = monotonicMillis(),
) {
    private val lock = Any()
    private val entries = HashMap<String, Entry>()

    /**
     * A null skipUntil means one failure has been seen but not yet confirmed.
     */
    class Entry(
        val firstFailAt: Long,
        val skipUntil: Long?,
        /** 锁定态专用：下一次放行探测的最早时间（未锁定态无意义）。 */
        val nextProbeAt: Long = 0L,
    )

    private val _changes = MutableStateFlow(0L)
    private val _recovered = MutableStateFlow(0L)

    /** 变更计数：有 host 新进入锁定时递增。 */
    val changes: StateFlow<Long> = _changes

    /**
     * 恢复通知：仍在锁定期内的 host 被 [forget] 时递增。
     */
    val recovered: StateFlow<Long> = _recovered

    /** 放行门：锁定期内、且已到下一次探测时刻时放行 1 次探测，并把下次探测推后 [probeIntervalMillis]。 */
    fun tryClaimProbe(host: String): Boolean = synchronized(lock) {
        val e = entries[host]
        val skipUntil = e?.skipUntil ?: return@synchronized false
        val now = nowMillis()
        // 仍在锁定期内，且已到达 nextProbeAt
        val probing = now < skipUntil && now >= e.nextProbeAt
        if (probing) entries[host] = Entry(e.firstFailAt, skipUntil, now + probeIntervalMillis)
        probing
    }

    fun record(host: String): Boolean {
        val transitioned: Boolean = synchronized(lock) {
            val now = nowMillis()
            val e = entries[host]
            when {
                // Failures during a lock neither extend it nor count again.
                e?.skipUntil != null && now < e.skipUntil -> false // 已锁定：幂等
                e != null && e.skipUntil == null && now - e.firstFailAt <= ttlMillis ->
                    if (now - e.firstFailAt >= confirmGapMillis) {
                        val skipUntil = now + ttlMillis
                        entries[host] = Entry(e.firstFailAt, skipUntil, now + probeIntervalMillis)
                        true // 确认失败：锁定 ttlMillis
                    } else false // 未满 confirmGapMillis：静默累计，不锁
                else -> {
                    // Also reached for an expired lock or for an unconfirmed failure older than
                    // ttlMillis.
                    entries[host] = Entry(now, null)
                    false // 首次失败（或旧记录已过期 / 超出 TTL）：重新起算
                }
            }
        }
        if (transitioned) _changes.update { it + 1L }
        return transitioned
    }

    /**
     * 正面解析恢复：移除该 host 的记录；若它当时仍在锁定期内，递增 [recovered]。
     */
    fun forget(host: String) {
        val hadSkipped = synchronized(lock) {
            val e = entries.remove(host)
            val skipUntil = e?.skipUntil
            // A lock that has already expired is removed without signalling recovery.
            skipUntil != null && nowMillis() < skipUntil
        }
        if (hadSkipped) _recovered.update { it + 1L }
    }

    fun isSkipped(host: String): Boolean = synchronized(lock) {
        val e = entries[host] ?: return@synchronized false
        val skipUntil = e.skipUntil ?: return@synchronized false
        nowMillis() < skipUntil
    }

    /** 下一个锁到期距今的毫秒数（不小于 0；null = 无锁） */
    fun millisUntilNextExpiry(): Long? = synchronized(lock) {
        val now = nowMillis()
        // Expired locks that were not pruned give 0; unconfirmed entries are ignored.
        entries.values
            .mapNotNull { it.skipUntil }
            .minOrNull()
            ?.let { (it - now).coerceAtLeast(0) }
    }

    /** 清理锁定已到期的条目，返回是否有条目被清掉。 */
    fun pruneExpired(): Boolean = synchronized(lock) {
        val now = nowMillis()
        // Unconfirmed entries stay regardless of age until record replaces them.
        entries.entries.removeAll { (_, e) ->
            val skipUntil = e.skipUntil
            skipUntil != null && now >= skipUntil
        }
    }

    /** 清空全部记录 */
    fun clear() {
        synchronized(lock) { entries.clear() }
    }

    companion object {
        /** 进程级单例。 */
        val process = UnresolvedImageHosts()
    }
}
