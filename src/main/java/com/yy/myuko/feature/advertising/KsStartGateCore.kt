package com.yy.myuko.feature.advertising

/**
 * Decision logic backing [KsStartGate]; the clock and scheduler are injected.
 *
 * Contract:
 *  - [submit] runs an action immediately while the gate is open; otherwise it is
 *    queued in submission order and released when the gate opens.
 *  - [arm] closes an open gate and starts a max-wait timer that opens it again.
 *    Once armed, later arms are ignored unless the last open had the reason
 *    `"tobid_init_failed"`.
 *  - A callback from a network other than KS starts the no-KS grace timer, which
 *    does not open the gate once KS has been seen.
 *  - A KS init success opens the gate after [settleMs]; a KS init failure opens
 *    it at once.
 *  - [open] is idempotent.
 */
class KsStartGateCore(
    private val clock: () -> Long,
    private val scheduler: Scheduler,
    private val settleMs: Long,
    private val noKsGraceMs: Long,
    private val maxWaitMs: Long,
    private val ksNetworkId: Int = 19,
    private val onOpened: (reason: String, waitedMs: Long, released: Int) -> Unit = { _, _, _ -> },
) {
    fun interface Cancellable {
        fun cancel()
    }

    class Pending(val action: () -> Unit) {
        @Volatile
        var cancelled: Boolean = false
    }

    fun interface Scheduler {
        fun schedule(delayMs: Long, run: () -> Unit): Cancellable
    }

    private val lock = Any()
    private val queue = ArrayList<Pending>()
    private val timers = ArrayList<Cancellable>()

    // Starts open, so anything submitted before the first arm runs immediately.
    private var open = true
    private var armedAt = 0L
    private var ksSeen = false
    private var otherSeen = false
    private var armedOnce = false
    private var rearmAllowed = false

    /** Bumped on every arm; stale timers from a previous cycle are ignored. */
    private var cycle = 0L

    /** Schedules an open after [delayMs] and tracks the timer; cancels it if the
     *  gate opened (or the cycle changed) between scheduling and registration. */
    private fun startTimer(cycleAtCall: Long, delayMs: Long, reason: String) {
        // Scheduled before the lock is taken. If the gate opened or was re-armed in between, the
        // handle is cancelled rather than kept.
        val handle = scheduler.schedule(delayMs) { openInternal(reason, cycleAtCall) }
        val accepted = synchronized(lock) {
            if (open || cycle != cycleAtCall) {
                false
            } else {
                timers.add(handle)
                true
            }
        }
        if (!accepted) handle.cancel()
    }

    private fun noteOther() {
        val cycleAtCall: Long
        synchronized(lock) {
            // At most one grace timer per cycle.
            if (open || otherSeen) return
            otherSeen = true
            cycleAtCall = cycle
        }
        startTimer(cycleAtCall, noKsGraceMs, reason = "no_ks_grace")
    }

    /**
     * @param expectedCycle when non-null, the open only takes effect if the gate
     * is still on the cycle the timer was scheduled for.
     */
    private fun openInternal(reason: String, expectedCycle: Long?) {
        val drained: List<Pending>
        val cancelledTimers: List<Cancellable>
        val elapsed: Long
        synchronized(lock) {
            // A timer from an earlier cycle cannot open a later one.
            if (open || (expectedCycle != null && expectedCycle != cycle)) return
            // The no-KS grace timer does not open the gate once KS has been seen.
            if (reason == "no_ks_grace" && ksSeen) return
            open = true
            // Only a "tobid_init_failed" open allows a later re-arm.
            rearmAllowed = reason == "tobid_init_failed"
            drained = queue.toList()
            queue.clear()
            cancelledTimers = timers.toList()
            timers.clear()
            // Armed at 1000 and opened at 1350 gives 350.
            elapsed = clock() - armedAt
        }
        // Cancelled outside the lock. A throwing cancel is ignored so the remaining timers still
        // get cancelled.
        cancelledTimers.forEach { runCatching { it.cancel() } }
        val active = drained.filterNot { it.cancelled }
        // A throwing callback must not stop the release below.
        runCatching { onOpened(reason, elapsed, active.size) }
        if (active.isEmpty()) return
        // Release on a fresh scheduler turn, not the opener's stack.
        scheduler.schedule(0L) { active.forEach { if (!it.cancelled) runCatching { it.action() } } }
    }

    fun arm() {
        val cycleAtArm: Long
        synchronized(lock) {
            // Only an open gate is armed: the first time, or again when the
            // previous open's reason allowed a re-arm.
            if (!open) return
            if (armedOnce && !rearmAllowed) return
            armedOnce = true
            rearmAllowed = false
            open = false
            // Start point for the waitedMs reported on open.
            armedAt = clock()
            ksSeen = false
            otherSeen = false
            // Invalidates timers still pending from the previous cycle.
            cycle += 1
            cycleAtArm = cycle
        }
        startTimer(cycleAtArm, maxWaitMs, reason = "max_wait")
    }

    fun onNetworkInitBefore(networkId: Int) {
        if (networkId == ksNetworkId) {
            // Recorded only while closed; arm resets it.
            synchronized(lock) { if (!open) ksSeen = true }
        } else {
            noteOther()
        }
    }

    fun onNetworkInitFailed(networkId: Int) {
        if (networkId == ksNetworkId) {
            open(reason = "ks_init_failed")
        } else {
            noteOther()
        }
    }

    fun onNetworkInitSuccess(networkId: Int) {
        if (networkId != ksNetworkId) {
            noteOther()
            return
        }
        val cycleAtCall: Long
        synchronized(lock) {
            if (open) return
            ksSeen = true
            cycleAtCall = cycle
        }
        // Each success schedules its own settle timer. The first to fire opens the gate and the
        // rest find it open.
        startTimer(cycleAtCall, settleMs, reason = "ks_init_settled")
    }

    fun onSdkInitSuccess() {
        // SDK success with no KS callback seen counts like another network and starts the grace
        // timer.
        synchronized(lock) { if (open || ksSeen) return }
        noteOther()
    }

    // A null cycle opens regardless of which cycle is current.
    fun open(reason: String) = openInternal(reason, null)

    /** Runs [action] now if open, otherwise queues it until open. */
    fun submit(action: () -> Unit): Cancellable? {
        val pending = Pending(action)
        synchronized(lock) {
            if (open) {
                // the action runs below, outside the lock
            } else {
                queue.add(pending)
                // The flag covers an action already drained but not yet run. The removal covers
                // one still queued.
                return Cancellable {
                    pending.cancelled = true
                    synchronized(lock) { queue.remove(pending) }
                }
            }
        }
        // Runs on the caller's thread outside the lock, so a long action does not hold other
        // threads off the gate.
        action()
        return null
    }
}
