package com.yy.myuko.feature.secure

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide counter of remote bind failures. The give-up decision is pure
 * logic that can be tested without Android.
 *
 * The second counted failure logs a give-up event and notifies
 * [SecureRemoteGiveUp] once. Later failures find the counter past 2 and do not
 * notify again. A remote success, or a failure at least 60s after the last
 * death, resets the counter to 0.
 *
 * The state lives in memory only and is never persisted.
 */
object RemoteBindFailureCounter {
    private val failures = AtomicInteger(0)

    /** Monotonic `now()` in milliseconds, taken from `System.nanoTime()`. */
    @Volatile
    var nowMs: () -> Long = { System.nanoTime() / 1_000_000L }
        private set

    /** The event trail. Default is `Log.i` via `runCatching`, so logging never
     * crashes the caller. */
    @Volatile
    private var logcat: (String) -> Unit = { runCatching { Log.i("SecureRemote", it) } }

    /** Forwards the give-up to [SecureRemoteGiveUp.sink], if one is set. */
    @Volatile
    private var report: (Int, String) -> Unit = { failures, reason ->
        SecureRemoteGiveUp.sink?.invoke(failures, reason)
    }

    /** True once the give-up threshold has been reached, until the counter is reset. */
    fun givenUp(): Boolean = failures.get() >= 2

    /**
     * One attempt failed. Returns `true` when the failure is counted, `false`
     * when it is not counted, in which case nothing is notified either.
     *
     * A failure arriving 60s or more after the previous death counts as
     * recovered and resets the counter first. With [FailureCount.IF_UNSTABLE]
     * a failure 30s or more after the previous death is not counted; an
     * unknown gap (`null`) counts.
     */
    fun onFailure(count: FailureCount, sinceDeathMs: Long?, reason: String): Boolean {
        // A long enough gap since the last death counts as recovery.
        if (sinceDeathMs != null && sinceDeathMs >= 60_000L) {
            // The reset runs before the count rule, so a gap of 75_000 ms with IF_UNSTABLE clears
            // the counter and then returns false, while with ALWAYS it clears the counter and
            // counts, leaving 1.
            failures.set(0)
        }
        when (count) {
            FailureCount.ALWAYS -> Unit
            FailureCount.IF_UNSTABLE -> {
                // A null gap (no prior death) counts as a strike.
                if (sinceDeathMs != null && sinceDeathMs >= 30_000L) return false
            }
            FailureCount.NEVER -> return false
        }
        // incrementAndGet gives each concurrent failure its own value, so exactly one caller sees
        // 2 and notifies.
        val failures = failures.incrementAndGet()
        // Counts of 1, and of 3 or more, return without logging or notifying.
        if (failures != 2) return true

        // Threshold reached: log the give-up and notify once, best-effort.
        logcat("event=secure_rebind_given_up failures=$failures reason=$reason")
        // A throwing sink is swallowed, and the failure stays counted.
        runCatching { report(failures, reason) }
        return true
    }

    /** A remote call succeeded: resets the counter. */
    fun onRemoteSuccess() {
        // This also makes givenUp() false again.
        failures.set(0)
    }
}
