/*
 * Keeps a pc-unlock link in memory across two slots: offer fills the pending slot, admit or
 * handOff moves it into a time-stamped handed slot, and take removes it once.
 */
package com.yy.myuko.shared.domain.pcscan

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * 扫码授权外链的 App 内存中转。
 *
 * 不持久化；日志只记固定事件码，不含链接。
 */
object PcScanExternalLink {
    /** 热路径暂存槽。 */
    private val _pending = MutableStateFlow<String?>(null)
    /**
     * Exposes the pending slot read-only, and handOff and admit may clear it after the link is
     * passed on.
     */
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** 交接槽：链接及交接时间戳。 */
    private val handed = MutableStateFlow<Pair<String, Long>?>(null)

    private val log = logger("PcScanExternalLink")

    /**
     * 入口开启时交接外链并返回 true；关闭时清掉热路径槽中的同一链接并返回 false。
     */
    fun admit(link: String, allowed: Boolean, nowMs: Long = currentTimeMillis()): Boolean {
        if (allowed) {
            handOff(link, nowMs)
            return true
        }
        // Clears pending only if it still holds this link, so a newer offer survives.
        _pending.compareAndSet(link, null)
        log.i { "event=pc_scan_link_dropped reason=scan_entry_off" }
        return false
    }

    /**
     * 判定外链 URL（`polyvision://pc-unlock`）。只验 scheme + host，path 须为空或 "/"。
     */
    fun isLink(scheme: String?, host: String?, path: String?): Boolean =
        scheme.equals("polyvision", ignoreCase = true) &&
            host.equals("pc-unlock", ignoreCase = true) &&
            (path.isNullOrEmpty() || path == "/")

    /** 缓存外链。 */
    fun offer(link: String) {
        _pending.value = link
    }

    /** 把外链放进交接槽并记录时间戳。 */
    fun handOff(link: String, nowMs: Long) {
        handed.value = link to nowMs
        // 交接后清掉热路径槽中的同一链接。
        _pending.compareAndSet(link, null)
    }

    /**
     * 原子取走交接槽（无论是否过期都清空）；交接后 60 秒内才返回链接，否则返回 null。
     */
    fun take(nowMs: Long = currentTimeMillis()): String? {
        // The slot empties even for a stale link, so each handoff is returned at most once.
        val value = handed.getAndUpdate { null } ?: return null
        val (link, at) = value
        val age = nowMs - at
        // For a link handed at 1_000, taking it at 61_000 gives age 60_000 and returns the link,
        // at 61_001 it returns null, and a negative age also returns null.
        return if (age in 0..60_000L) link else null
    }
}
