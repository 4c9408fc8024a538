package com.yy.myuko.shared.presentation.screen.episode

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Lets one leave of the page through at a time: a second leave within [LEAVE_REPEAT_WINDOW]
 * (a repeated back press while the page is already on its way out) is dropped.
 */
class EpisodeLeaveGate {
    private var lastLeave: TimeMark? = null

    @Synchronized
    fun tryEnter(): Boolean {
        val last = lastLeave
        if (last != null && last.elapsedNow() < LEAVE_REPEAT_WINDOW) return false
        lastLeave = TimeSource.Monotonic.markNow()
        return true
    }

    companion object {
        val LEAVE_REPEAT_WINDOW = 500.milliseconds
    }
}

private val sharedCastRecoveryLeaveGate = EpisodeLeaveGate()

/** The one leave gate the page's back handling and the cast recovery overlay's leave share. */
fun castRecoveryLeaveGateShared(): EpisodeLeaveGate = sharedCastRecoveryLeaveGate

/**
 * The page's back handling: nothing goes through while [isBlocked]; a leave also passes [leaveGate].
 */
class EpisodeBackGate(
    private val isBlocked: () -> Boolean,
    private val leaveGate: EpisodeLeaveGate,
) {
    /** Runs [leave] unless back is blocked or a leave just went through. */
    fun tryLeave(leave: () -> Unit) {
        if (isBlocked()) return
        if (leaveGate.tryEnter()) leave()
    }

    /** Runs [handle] unless back is blocked. */
    fun onBack(handle: () -> Unit) {
        if (isBlocked()) return
        handle()
    }
}
