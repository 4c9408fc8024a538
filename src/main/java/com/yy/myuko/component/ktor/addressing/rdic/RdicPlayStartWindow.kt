package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Play-start window for RDIC ops.
 *
 * Deferred network ops hold here *until the critical ops around them have
 * finished*, not just for a wall-clock delay.
 *
 * Only *deferrable* ops wait — [PLAY_START_DEFERRED_OPS]. Everything else
 * flows; we never queue unbounded, just hold the few deferred ops briefly.
 *
 * The window opens at the first critical-op [enter] in a round and closes on an
 * *idle gap* of [lingerMs] between critical chains. The hard [capMs] cap
 * bounds the hold on a stalled critical op. The whole policy is gated by
 * [enabled]; [DISABLED] is the inert instance.
 */
internal class RdicPlayStartWindow(
    private val capMs: Long = 3000L,
    private val lingerMs: Long = 400L,
    private val enabled: Boolean = true,
    private val nowMs: () -> Long = defaultClock(),
    private val log: (String) -> Unit = { Logger.i(it) },
) {
    /** openedAt / lastEndAt == [Long.MIN_VALUE] mean "not set". */
    internal data class State(
        val inflight: Int = 0,
        val openedAt: Long = Long.MIN_VALUE,
        val lastEndAt: Long = Long.MIN_VALUE,
    )

    private val state = MutableStateFlow(State())

    // Active means the round is still running and less than capMs has passed since it opened; with
    // openedAt=1000 and capMs=3000 this holds only while now < 4000.
    private fun isActive(s: State, now: Long): Boolean = !roundOver(s, now) && (now - s.openedAt) < capMs

    /** Round is over: never opened, or nothing in flight and the chain has been idle >= lingerMs. */
    private fun roundOver(s: State, now: Long): Boolean =
        s.openedAt == Long.MIN_VALUE ||
            (s.inflight == 0 && (s.lastEndAt == Long.MIN_VALUE || (now - s.lastEndAt) >= lingerMs))

    /**
     * Call at the top of a deferred op.
     *
     * Suspends until the play-window is clear — the current round is over
     * (nothing in flight + chain idle for [lingerMs]) — or the [capMs] hard cap
     * trips on a stalled op. No-op (immediate) when disabled, when the window is
     * not active or [op] is not deferrable.
     */
    internal suspend fun awaitTurn(op: String) {
        if (!enabled) return
        if (!isDeferred(op)) return

        val cur = state.value
        val t0 = nowMs()
        if (!isActive(cur, t0)) return

        val inflight = cur.inflight
        val capLeft = (cur.openedAt + capMs) - t0
        log("rdic_play_window hold op=$op inflight=$inflight remainingMs=$capLeft")

        // Stays "cap" when the loop ends because capRemaining reached zero.
        var reason = "cap"
        while (true) {
            val s = state.value
            val n = nowMs()
            if (roundOver(s, n)) {
                reason = "chain_end"
                break
            }
            val capRemaining = (s.openedAt + capMs) - n
            if (capRemaining <= 0L) break
            val nextTimerMs =
                if (s.inflight == 0 && s.lastEndAt != Long.MIN_VALUE) {
                    minOf(capRemaining, (s.lastEndAt + lingerMs) - n)
                } else {
                    capRemaining
                }
            // Wake on the next state change or when the linger/cap timer runs out, then re-check.
            withTimeoutOrNull(nextTimerMs.coerceAtLeast(1L)) {
                // State is a data class, so this wakes only on a change in value; a write of an
                // equal State does not end the wait.
                state.first { it != s }
            }
        }

        val waited = nowMs() - t0
        log("rdic_play_window release op=$op reason=$reason waitedMs=$waited")
    }

    /** Call when a critical op starts. Opens the window on the first one of a round. */
    internal fun enter(op: String) {
        if (!isCritical(op)) return
        // The timestamp is taken once, so a retry after a lost compareAndSet reuses it.
        val now = nowMs()
        while (true) {
            val cur = state.value
            val roundStart = roundOver(cur, now)
            val next =
                if (roundStart) {
                    // A new round drops the previous lastEndAt, so an earlier idle gap cannot end
                    // this round.
                    State(inflight = 1, openedAt = now, lastEndAt = Long.MIN_VALUE)
                } else {
                    cur.copy(inflight = cur.inflight + 1)
                }
            if (state.compareAndSet(cur, next)) {
                if (roundStart) log("rdic_play_window open op=$op capMs=$capMs")
                break
            }
        }
    }

    /** Call when a critical op ends (pair with [enter] in a finally). Updates the idle gap. */
    internal fun exit(op: String) {
        if (!isCritical(op)) return
        val now = nowMs()
        while (true) {
            val cur = state.value
            // An exit without a matching enter leaves inflight at zero instead of negative.
            val inflight = (cur.inflight - 1).coerceAtLeast(0)
            val next =
                cur.copy(
                    inflight = inflight,
                    lastEndAt = if (inflight == 0) now else cur.lastEndAt,
                )
            if (state.compareAndSet(cur, next)) break
        }
    }

    /** Critical ops only count while [enabled]. */
    internal fun isCritical(op: String): Boolean = enabled && (op in PLAY_START_CRITICAL_OPS)

    internal fun isDeferred(op: String): Boolean = op in PLAY_START_DEFERRED_OPS

    companion object {
        private fun defaultClock(): () -> Long {
            // Times are milliseconds since this instance was created, so they start at zero and
            // cannot reach the Long.MIN_VALUE marker.
            val mark = TimeSource.Monotonic.markNow()
            return { mark.elapsedNow().inWholeMilliseconds }
        }

        /** Process-wide instance. */
        val process = RdicPlayStartWindow()

        /** Inert instance (never engages). */
        val DISABLED = RdicPlayStartWindow(enabled = false, log = {})
    }
}
