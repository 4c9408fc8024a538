/*
 * Throttles two kinds of entry probe kicks, foreground and network change, each through its own
 * Gate so one cannot use up the other's interval. Both go through kick, which checks enabled, then
 * the gate, then runs the injected trigger. It returns true when the trigger ran without throwing;
 * the trigger's own Boolean is only logged.
 */
package com.yy.myuko.component.ktor.addressing

import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic

/**
 * 入口主动探测触发器：纯决策 + 可注入 trigger，无 Android 依赖。
 *
 * 触发点：
 *  - appForeground：App 回前台
 *  - networkChanged：网络变化
 *
 * 两路各有独立的节流 gate，互不占用。trigger 抛出的异常在内部捕获并记日志，不向调用方传播。
 */
public class AddressingEntryProbeKicker(
    private val enabled: () -> Boolean,
    private val onNetworkChanged: () -> Boolean,
    private val verifyEntriesNow: () -> Boolean,
    private val nowMs: () -> Long,
    private val minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS,
    private val log: (String) -> Unit = {},
) {
    /** 单路 kick 节流闸，CAS 无锁并发安全（Long.MIN_VALUE = 从未 pass 哨兵）。 */
    public class Gate {
        private val last: AtomicLong = atomic(Long.MIN_VALUE)
        public fun tryPass(now: Long, minIntervalMs: Long): Boolean {
            val cur = last.value
            // The sentinel lets the first call pass; with the 30 000 ms default, a call at 10 000
            // after a pass at 0 is refused and one at 30 000 passes.
            if (cur != Long.MIN_VALUE && now - cur < minIntervalMs) return false
            // If another thread changed last since the read, the CAS fails and this call is
            // refused, not retried.
            return last.compareAndSet(cur, now)
        }
    }

    private val networkGate = Gate()
    private val foregroundGate = Gate()

    /** App 回前台：触发入口校验。 */
    public fun appForeground(): Boolean =
        kick(reason = "foreground", gate = foregroundGate, trigger = verifyEntriesNow)

    /** 网络变化：触发网络变化回调。 */
    public fun networkChanged(): Boolean =
        kick(reason = "net_changed", gate = networkGate, trigger = onNetworkChanged)

    private fun kick(
        reason: String,
        gate: Gate,
        trigger: () -> Boolean,
    ): Boolean {
        if (!enabled()) return false
        // The gate is consumed before the trigger runs, so a trigger that throws still starts a
        // new interval.
        if (!gate.tryPass(nowMs(), minIntervalMs)) {
            log("addressing_entry_probe trigger=$reason throttled=1")
            return false
        }
        return try {
            val scheduled = trigger()
            log("addressing_entry_probe trigger=$reason scheduled=${if (scheduled) 1 else 0}")
            true
        } catch (e: Throwable) {
            log("addressing_entry_probe trigger=$reason failed=${e::class.simpleName}: ${e.message}")
            false
        }
    }

    public companion object {
        private const val DEFAULT_MIN_INTERVAL_MS: Long = 30_000L
    }
}
