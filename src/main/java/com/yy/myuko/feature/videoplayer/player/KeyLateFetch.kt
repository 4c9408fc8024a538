package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Coalesces late key fetches: one background fetch per key URI, which other callers can
 * wait on for a bounded time instead of starting their own.
 */
class KeyLateFetch(
    /**
     * Starts the background fetch thread. The default spawns a named daemon thread.
     */
    private val startThread: (name: String, body: Runnable) -> Unit = { name, body ->
        Thread(body, name).apply { isDaemon = true }.start()
    },
) {
    companion object {
        /** One process-wide registry: concurrent requests for a key coalesce app-wide. */
        val shared = KeyLateFetch()
    }
    /**
     * In-flight fetch: latch + the bytes it yielded. `bytes` is set before the latch
     * counts down, so a waiter that sees the count reach zero also sees the bytes.
     */
    class Flight {
        @Volatile var bytes: ByteArray? = null
        val done = CountDownLatch(1)
    }

    private val flights = ConcurrentHashMap<String, Flight>()

    /** awaitInFlight result: bytes iff landed within the budget, plus the wait it cost. */
    class Waited(val bytes: ByteArray?, val elapsedMs: Long)

    /**
     * Attach to an in-flight fetch for this key, if any (null otherwise).
     * Blocks up to [timeoutMs] (negative values are treated as zero); an interrupt
     * ends the wait without bytes and restores the interrupt flag.
     */
    fun awaitInFlight(
        keyUri: String,
        timeoutMs: Long,
        nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    ): Waited? {
        // Null means nothing is in flight; the caller decides whether to start its own fetch.
        val flight = flights[keyUri] ?: return null
        val t0 = nowMs()
        val landed = try {
            flight.done.await(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        return Waited(bytes = if (landed) flight.bytes else null, elapsedMs = nowMs() - t0)
    }

    /**
     * Start the background fetch for [keyUri]. Returns true when THIS call started the
     * fetch, false when one is already in flight or the thread could not be started.
     * Fetched bytes are handed to [onFetched]; failures of [fetch] and [onFetched] are
     * swallowed.
     */
    fun start(keyUri: String, fetch: () -> ByteArray?, onFetched: (ByteArray) -> Unit): Boolean {
        val flight = Flight()
        // putIfAbsent lets exactly one caller own the slot for a key; a losing caller's fresh
        // Flight is never registered or counted down.
        if (flights.putIfAbsent(keyUri, flight) != null) return false
        val body = Runnable {
            try {
                val bytes = runCatching { fetch() }.getOrNull()
                if (bytes != null) {
                    runCatching { onFetched(bytes) }
                    // Set only after onFetched returns or fails, so a waiter that sees the bytes
                    // knows the hand-off has already run.
                    flight.bytes = bytes
                }
            } finally {
                // The two-argument remove drops only this flight, never a newer one registered for
                // the same key. It runs before the countdown, so a later start can begin a fresh
                // fetch.
                flights.remove(keyUri, flight)
                flight.done.countDown()
            }
        }
        return try {
            startThread("zq-key-late", body)
            true
        } catch (e: Throwable) {
            // Thread start failed: release the in-flight slot so a later request retries.
            flights.remove(keyUri, flight)
            // The body never ran, so bytes stays null: waiters already attached wake at once and
            // get null bytes.
            flight.done.countDown()
            false
        }
    }
}
