package com.yy.myuko.feature.danmaku.dfm

import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide tally of backpressure stats across attached views.
 * Live views are read on demand; detach folds the view's final delta into `done`.
 */
internal object DanmakuBackpressureTally {
    class Live(
        val read: () -> DanmakuBackpressureStats,
        val baseline: DanmakuBackpressureStats,
    )

    class State(
        val done: DanmakuBackpressureStats,
        val live: Map<Any, Live>,
    )

    private val state = AtomicReference(State(DanmakuBackpressureStats(), emptyMap()))

    /** Registers a view under [key] at the all-zero baseline; its live stats are read from [read]. */
    fun attach(key: Any, read: () -> DanmakuBackpressureStats) = state.updateAndGet {
        /**
         * A zero baseline makes the first delta count the view's whole history.
         */
        State(it.done, it.live + (key to Live(read, DanmakuBackpressureStats())))
    }.let { Unit }

    fun detach(key: Any) {
        while (true) {
            val cur = state.get()
            // Unknown or already detached keys are ignored.
            val live = cur.live[key] ?: return
            val next = State(
                done = cur.done + (live.read() - live.baseline),
                live = cur.live - key,
            )
            // On a lost race the loop retries, so read() may run more than once.
            if (state.compareAndSet(cur, next)) return
        }
    }

    /** Snapshot across done + live views without draining. */
    fun peek(): DanmakuBackpressureStats? {
        val s = state.get()
        val total = s.live.values.fold(s.done) { acc, live -> acc + (live.read() - live.baseline) }
        return total.takeIf { it.views > 0 }
    }

    /**
     * Drain the summed delta (done + live-since-baseline) and reset to a fresh baseline, so the
     * next period reports only new activity. Returns null when the summed views count is zero.
     */
    fun take(): DanmakuBackpressureStats? {
        while (true) {
            val cur = state.get()
            // Each view is read once so the drained total and the new baseline agree; with 5
            // posted against a baseline of 2, 3 is reported and 5 becomes the baseline.
            val nowById = cur.live.mapValues { it.value.read() }
            var total = cur.done
            cur.live.forEach { (id, live) -> total = total + (nowById.getValue(id) - live.baseline) }
            val next = State(
                done = DanmakuBackpressureStats(),
                live = cur.live.mapValues { (id, live) ->
                    Live(live.read, nowById.getValue(id))
                },
            )
            if (state.compareAndSet(cur, next)) return total.takeIf { it.views > 0 }
        }
    }

}
