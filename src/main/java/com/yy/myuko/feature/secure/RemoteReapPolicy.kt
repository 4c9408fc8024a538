package com.yy.myuko.feature.secure

/**
 * Schedules reaping of the remote process: after going to background it parks
 * work and kills the remote when nothing is bound; in foreground it only kills
 * an idle remote.
 */
internal class RemoteReapPolicy(
    private val delayMs: Long,
    private val idleDelayMs: Long,
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
    private val parkAll: () -> Int,
    private val resumeParked: () -> Int,
    private val activeBindings: () -> Int,
    private val killRemote: () -> Int,
    private val log: (String) -> Unit
) {
    private val lock = Any()
    private var background = false
    private var cancelPending: (() -> Unit)? = null
    private var reaping = false

    private fun reap() {
        synchronized(lock) {
            // The timer has fired, so there is nothing left to cancel.
            cancelPending = null
            if (!background) return
            // While set, onUnbound ignores unbinds caused by this reap's own park and kill.
            reaping = true
        }
        try {
            val parked = parkAll()
            val active = activeBindings()
            // Kill only when nothing is still bound.
            val kills = if (active == 0) killRemote() else 0
            log("secure_remote_reap parked=$parked active=$active killed=$kills reason=bg")
        } finally {
            synchronized(lock) { reaping = false }
        }
    }

    private fun reapIdle() {
        synchronized(lock) {
            cancelPending = null
            // Going to background since arming hands the work to the background timer.
            if (background) return
        }
        val active = activeBindings()
        val kills = if (active == 0) killRemote() else 0
        log("secure_remote_reap active=$active killed=$kills reason=idle")
    }

    /** Arms the background reap timer, cancelling any pending one. */
    private fun reschedule() {
        synchronized(lock) {
            // Cancel before replacing so at most one timer is ever pending.
            cancelPending?.invoke()
            cancelPending = schedule(delayMs) { reap() }
        }
    }

    /** Arms the idle reap timer, cancelling any pending one. */
    private fun scheduleIdle() {
        synchronized(lock) {
            cancelPending?.invoke()
            cancelPending = schedule(idleDelayMs) { reapIdle() }
        }
    }

    /** Arms the reap timer only on the first switch to background. */
    fun onBackground() {
        synchronized(lock) {
            if (background) return
            background = true
        }
        reschedule()
    }

    /** Cancels any pending reap and resumes parked work. */
    fun onForeground() {
        synchronized(lock) {
            background = false
            cancelPending?.invoke()
            cancelPending = null
        }
        // Runs outside the lock so the callback cannot block other state changes.
        val resumed = resumeParked()
        if (resumed > 0) log("secure_remote_reap resumed=$resumed")
    }

    /**
     * Re-arms the background timer while in background, otherwise the idle
     * timer; ignored while a reap is running.
     */
    fun onUnbound() {
        val shouldDefer = synchronized(lock) {
            if (reaping) return
            background
        }
        if (shouldDefer) reschedule() else scheduleIdle()
    }
}
