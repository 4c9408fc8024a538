/*
 * Turns version strings from heartbeat replies into a throttled, jittered callback, with at most
 * one job pending at a time. onReply parses the value, drops a repeat, then launches a delayed
 * refresh on the given scope; only a refresh whose callback returns true moves the throttle
 * window.
 */
package com.yy.myuko.api.heartbeat

import com.yy.myuko.core.platform.logger
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/** 回包版本触发 reBootstrap（refresh-on-observe + 节流 + 抖动）。 */
class ReplyVersionWatch(
    private val scope: CoroutineScope,
    private val minIntervalMs: Long = 5 * 60_000L,
    private val maxDelayMs: Long = 30_000L,
    private val nowMs: () -> Long = HeartbeatProber.monotonicMs(),
    private val onVersions: suspend (keysVer: Int, configVer: Long?) -> Boolean,
) {
    private val log = logger("ReplyVersionWatch")
    private val lastSeen = atomic<Pair<Int, Long?>?>(null)
    private val scheduled = atomic(false)
    private val lastRefreshMs = atomic(-1L)

    fun onReply(replyVer: String?) {
        val seen = parse(replyVer) ?: return
        // lastSeen is stored before the scheduled check, so a new value arriving while a job is
        // pending is recorded but never refreshed.
        if (lastSeen.getAndSet(seen) == seen) return
        if (!scheduled.compareAndSet(false, true)) return
        scope.launch {
            try {
                delay(waitMs())
                refresh(seen)
            } finally {
                // Cleared in finally so cancellation or failure cannot block later triggers.
                scheduled.value = false
            }
        }
    }

    internal suspend fun refresh(seen: Pair<Int, Long?>) {
        runCatching { onVersions(seen.first, seen.second) }
            .onSuccess { if (it) lastRefreshMs.value = nowMs() }
            .onSuccess {
                log.i { "reply_version keyVer=${seen.first} configVer=${seen.second} triggered=$it" }
            }
            .onFailure { log.w(it) { "回包版本触发的 reBootstrap 失败" } }
    }

    // 距上次成功刷新未满 minIntervalMs 的剩余时间，再加 [0, maxDelayMs] 的随机抖动
    internal fun waitMs(): Long {
        val last = lastRefreshMs.value
        // Example: with minIntervalMs 300000, last 1000 and now 61000, the wait is 240000 plus
        // jitter of up to 30000.
        val since = if (last == -1L) 0L else (last + minIntervalMs - nowMs()).coerceAtLeast(0L)
        return since + Random.nextLong(maxDelayMs + 1)
    }

    companion object {
        fun parse(s: String?): Pair<Int, Long?>? = s?.trim()?.split('.')?.takeIf { it.size == 2 }
            ?.takeIf { parts -> parts.all { it.isNotEmpty() && it.all { c -> c in '0'..'9' } } }
            ?.let { r -> val key = r[0].toLongOrNull() ?: return@let null; val cfg = r[1].toIntOrNull() ?: return@let null
                // Example: "3.7" yields (7, 3), "0.5" yields (5, null), and "0.0" or any non-digit
                // part yields null.
                if (key == 0L && cfg == 0) null else cfg to (key.takeIf { it > 0L }) }
    }
}
