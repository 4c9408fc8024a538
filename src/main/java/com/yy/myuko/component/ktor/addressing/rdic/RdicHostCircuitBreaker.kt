/*
 * Gates semantic calls by op-prefix key: admit throws RdicCircuitOpenException while a key is
 * open, onFailure counts failures in a time window and opens the key at the threshold, and
 * onSuccess closes it. Once the cooldown passes, the next admit makes the key half-open, where a
 * single failure reopens it. All keys share one map behind a mutex, which observeOnline clears
 * when the network returns. Ops in criticalOps skip admit, yet their failures still count toward
 * their prefix key.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RdicHostCircuitBreaker(
    private val failureThreshold: Int = 5,
    private val windowMs: Long = 30_000L,
    private val cooldownMs: Long = 30_000L,
    private val criticalOps: Set<String> = RDIC_CIRCUIT_BREAKER_CRITICAL_OPS,
    private val nowMs: () -> Long = monotonicNowMs(),
    private val log: (String) -> Unit = { warnLog(it) },
) {
    // Per-key state: streak counts failures since streakStartMs, openUntilMs is zero when closed,
    // and halfOpen marks a key whose cooldown ran out but has not yet seen a result.
    class State {
        var streak = 0
        var streakStartMs = 0L
        var openUntilMs = 0L
        var halfOpen = false
    }

    private val mutex = Mutex()
    private val states = HashMap<String, State>()

    /** Breaker key: the op's prefix before the first '.'. */
    fun keyOf(op: String): String = "rdic:${op.substringBefore('.')}"

    // Throws with the remaining cooldown, for example opened until 55000 and now 40000 gives
    // waitMs 15000; the throw happens after the lock is released.
    suspend fun admit(op: String) {
        if (op in criticalOps) return
        val key = keyOf(op)
        val waitMs: Long
        mutex.withLock {
            val state = states[key]
            if (state == null || state.openUntilMs == 0L) {
                waitMs = 0L
            } else {
                val now = nowMs()
                if (now < state.openUntilMs) {
                    waitMs = state.openUntilMs - now
                } else {
                    state.openUntilMs = 0L
                    state.halfOpen = true
                    waitMs = 0L
                }
            }
        }
        if (waitMs > 0) throw RdicCircuitOpenException(key, op, waitMs)
    }

    suspend fun onFailure(op: String, cause: String) {
        val key = keyOf(op)
        var opened = false
        mutex.withLock {
            val state = states.getOrPut(key) { State() }
            val now = nowMs()
            if (state.openUntilMs > now) return@withLock
            if (state.halfOpen) {
                state.halfOpen = false
                state.streak = 0
                state.openUntilMs = now + cooldownMs
                opened = true
                return@withLock
            }
            // The window runs from the streak's first failure, not the last: with defaults,
            // failures at 0 and 31000 ms restart the streak at 1, while five failures between 0
            // and 30000 open the key for cooldownMs after the fifth.
            if (state.streak == 0 || now - state.streakStartMs > windowMs) {
                state.streak = 1
                state.streakStartMs = now
            } else {
                state.streak++
            }
            if (state.streak >= failureThreshold) {
                state.streak = 0
                state.openUntilMs = now + cooldownMs
                opened = true
            }
        }
        if (opened) log("rdic_circuit_open key=$key op=$op cause=$cause cooldown_ms=$cooldownMs")
    }

    suspend fun onSuccess(op: String) {
        mutex.withLock {
            val state = states[keyOf(op)] ?: return@withLock
            state.streak = 0
            state.halfOpen = false
            state.openUntilMs = 0L
        }
    }

    /** A 离线→在线 edge resets every breaker key immediately. */
    private var lastOnline: Boolean? = null
    suspend fun observeOnline(online: Boolean) {
        var cleared = -1
        mutex.withLock {
            val edge = lastOnline == false && online
            lastOnline = online
            // This return leaves observeOnline itself, so cleared stays -1 and nothing is logged
            // unless an offline-to-online edge found keys.
            if (!edge || states.isEmpty()) return
            cleared = states.values.count { it.openUntilMs != 0L || it.halfOpen }
            states.clear()
        }
        if (cleared >= 0) log("rdic_circuit_reset reason=network_back open_keys=$cleared")
    }
}

private fun warnLog(message: String) {
    val tag = Logger.tag
    if (Logger.config.minSeverity <= Severity.Warn) {
        Logger.processLog(Severity.Warn, tag, null, message)
    }
}

val RDIC_CIRCUIT_BREAKER_CRITICAL_OPS: Set<String> = setOf(
    "auth.login", "auth.refreshToken", "auth.exchangeLegacyToken", "auth.legacyExchange", "card.redeem", "coin.exchange",
)

val RDIC_CIRCUIT_FAILURE_STATUS: Set<Int> = setOf(502, 503, 504)

// Returns a clock that reports the milliseconds elapsed since this call.
internal fun monotonicNowMs(): () -> Long {
    val start = TimeSource.Monotonic.markNow()
    return { start.elapsedNow().inWholeMilliseconds }
}
