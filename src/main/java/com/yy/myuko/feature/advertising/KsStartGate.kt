package com.yy.myuko.feature.advertising

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.windmill.sdk.WMNetworkInitListener
import com.yy.myuko.core.platform.logger

/**
 * Holds back submitted ad work until the Kuaishou network has finished
 * initialising, driven by the Windmill network-init callbacks.
 */
internal object KsStartGate {
    private val log = logger("Advertising.KsStartGate")
    /**
     * Null when the Handler cannot be built; scheduleOnMain then runs work synchronously.
     */
    private val mainHandler: Handler? by lazy { createMainHandler() }

    private fun createMainHandler(): Handler? =
        try {
            Handler(Looper.getMainLooper())
        } catch (_: Throwable) {
            null
        }

    /**
     * Adapts the core's timers to the main looper.
     */
    private val scheduler = KsStartGateCore.Scheduler { delayMs, action -> scheduleOnMain(delayMs, action) }

    /** Pure decision logic; see [KsStartGateCore]. */
    @Volatile
    internal var core: KsStartGateCore = newCore()
        private set

    private fun newCore(): KsStartGateCore =
        KsStartGateCore(
            clock = { elapsedRealtimeOrZero() },
            scheduler = scheduler,
            settleMs = 100L,
            noKsGraceMs = 800L,
            maxWaitMs = 5000L,
            onOpened = { reason, waitedMs, released -> logOpened(reason, waitedMs, released) },
        )

    /** Arms the gate; see [KsStartGateCore.arm]. */
    fun arm() {
        core.arm()
    }

    /** Notes that the SDK init succeeded. */
    fun onSdkInitSuccess() {
        core.onSdkInitSuccess()
    }

    /** Opens the gate immediately. */
    fun openNow(reason: String) {
        core.open(reason)
    }

    /**
     * Runs [action] now if the gate is already open, otherwise queues it until the
     * gate opens. Returns a handle that drops a still-queued action, or null when
     * the action ran right away.
     */
    fun submit(action: () -> Unit): KsStartGateCore.Cancellable? = core.submit(action)

    /**
     * Falls back to 0 when the clock throws, which skews the logged waitedMs.
     */
    private fun elapsedRealtimeOrZero(): Long =
        try {
            SystemClock.elapsedRealtime()
        } catch (_: Throwable) {
            0L
        }

    private fun logOpened(reason: String, waitedMs: Long, released: Int) {
        log.i { "ks_start_gate open reason=$reason waitedMs=$waitedMs released=$released" }
    }

    /**
     * [delayMs] ≤ 0 posts to the main looper; a positive delay posts delayed.
     * Runs synchronously when no main Handler is available.
     */
    private fun scheduleOnMain(delayMs: Long, action: () -> Unit): KsStartGateCore.Cancellable {
        val handler = mainHandler
        // With no handler the delay is ignored and the action runs before returning. An armed
        // gate's max-wait open therefore fires at once. The returned handle does nothing.
        if (handler == null) {
            action()
            return KsStartGateCore.Cancellable {}
        }
        val runnable = Runnable { action() }
        if (delayMs <= 0L) {
            handler.post(runnable)
        } else {
            handler.postDelayed(runnable, delayMs)
        }
        // Removes only this runnable instance, leaving other posts on the handler untouched.
        return KsStartGateCore.Cancellable { handler.removeCallbacks(runnable) }
    }

    /** Windmill network-init callbacks, forwarded to the current [core]. */
    val networkInitListener: WMNetworkInitListener =
        object : WMNetworkInitListener {
            // Only the network id reaches the core. The ad id and the error details are dropped.
            override fun onNetworkInitBefore(networkId: Int, adId: Any?) =
                core.onNetworkInitBefore(networkId)

            override fun onNetworkInitFailed(networkId: Int, errorCode: Int, errorMsg: String?) =
                core.onNetworkInitFailed(networkId)

            override fun onNetworkInitSuccess(networkId: Int) =
                core.onNetworkInitSuccess(networkId)
        }
}
