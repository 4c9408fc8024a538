package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Shared, process-wide animation ticker for animated image frames. All registered clients
 * are driven by a single loop that runs on one host client's [Client.tickerScope]. Each
 * client keeps the frame time at which it next wants to be ticked; when none is due before
 * the next frame, the loop sleeps until the earliest one is.
 *
 * ### Usage
 * Each animated image implements [Client], calls [schedule] to be ticked, and [cancel] when
 * it goes away. If the host client is cancelled, the loop moves to another remaining client.
 */
internal object ImageAnimationTicker {
    internal interface Client {
        /** Whether the client's animation loops forever; the ticker only defers to
         *  [InfiniteAnimationPolicy] when every client's does. */
        val animationIsInfinite: Boolean

        /** Scope the ticker's loop is launched on when this client becomes the host. */
        val tickerScope: CoroutineScope

        /** Called with the current frame time. Returns the frame time at which the client
         *  next wants to be ticked, or `Long.MAX_VALUE` to unschedule. */
        fun onAnimationFrame(frameNanos: Long): Long
    }

    /**
     * Maps each client to the frame time it is next due; Long.MIN_VALUE means due on the very next
     * frame. Insertion order decides which client takes over as host.
     */
    private val clients = LinkedHashMap<Client, Long>()
    private var job: Job? = null
    private var host: Client? = null
    /**
     * Long.MIN_VALUE means no frame has been seen since the last restart, so the loop waits for a
     * frame instead of sleeping first.
     */
    private var lastFrameNanos = Long.MIN_VALUE
    /**
     * True only while the loop sits in delay(). A loop waiting on a frame picks up a new MIN_VALUE
     * slot by itself, so only a sleeping loop needs a restart.
     */
    private var waiting: Boolean = false

    /**
     * Registers the client so it is ticked on the next frame. Safe to call while the ticker
     * is already running.
     */
    fun schedule(client: Client) {
        clients[client] = Long.MIN_VALUE
        // If the loop is parked in a sleep, restart it so the new slot is picked up right
        // away. If no loop is running, start one hosted by this client.
        val alive = job?.isActive == true
        if (alive && waiting) restart(host ?: client) else if (!alive) restart(client)
    }

    /** Cancel the Client's scheduled frame. If the host goes away, migrate to another
     *  client rather than leave the entire ticker parked. */
    fun cancel(client: Client) {
        clients.remove(client)
        if (host === client) {
            job?.cancel(); job = null
            host = null
            // Migrate the loop to any remaining client.
            clients.keys.firstOrNull()?.let { restart(it) }
        }
    }

    private fun restart(host: Client) {
        job?.cancel()
        this.host = host
        lastFrameNanos = Long.MIN_VALUE
        waiting = false
        // UNDISPATCHED runs loop() right here up to its first suspension, so the isActive check
        // below sees a loop that ended at once or a dead scope.
        val launched = host.tickerScope.launch(start = CoroutineStart.UNDISPATCHED) {
            loop()
        }
        if (!launched.isActive) {
            // The loop already finished (or the scope is dead), so there is no host.
            this.host = null
            return
        }
        job = launched
        // Only clear the state if no newer restart has taken over in the meantime.
        launched.invokeOnCompletion {
            // Cancelling the old job in restart still runs this handler later; the identity check
            // stops it from clearing the newer host.
            if (job === launched) {
                job = null
                this.host = null
                waiting = false
            }
        }
    }

    private suspend fun loop() {
        while (clients.isNotEmpty()) {
            val allInfinite = clients.keys.all { it.animationIsInfinite }
            // The while condition ensures clients is non-empty here, so min() cannot throw.
            val nextAtSnapshot = clients.values.min()
            val currentNanos = lastFrameNanos
            if (currentNanos != Long.MIN_VALUE && nextAtSnapshot > currentNanos) {
                // Sleep until the earliest client is due, rounded up to whole milliseconds.
                val sleepMillis = (nextAtSnapshot - currentNanos + 999_999L) / 1_000_000L
                waiting = true
                try {
                    underPolicy(allInfinite) {
                        delay(sleepMillis)
                    }
                } finally {
                    waiting = false
                }
            }
            underPolicy(allInfinite) {
                withFrameNanos { frameNanos: Long ->
                    lastFrameNanos = frameNanos
                    tick(frameNanos)
                }
            }
        }
    }

    // Delivers the frame to every client that is due; a client returning Long.MAX_VALUE
    // is dropped.
    internal fun tick(frameNanos: Long) {
        if (clients.isEmpty()) return
        val due = clients.entries
            .filter { it.value <= frameNanos }
            .map { it.key }
        for (client in due) {
            // onAnimationFrame of an earlier client may cancel this one, so the snapshot is
            // rechecked against the map.
            if (!clients.containsKey(client)) continue
            val nextAt = client.onAnimationFrame(frameNanos)
            if (nextAt == Long.MAX_VALUE) {
                clients.remove(client)
            } else if (clients.containsKey(client)) {
                clients[client] = nextAt
            }
        }
    }

    private suspend fun <R> underPolicy(allInfinite: Boolean, block: suspend () -> R): R {
        // A single finite client keeps the loop outside the policy.
        val policy = if (allInfinite) coroutineContext[InfiniteAnimationPolicy.Key] else null
        return if (policy != null) policy.onInfiniteOperation(block) else block()
    }
}
