/*
 * Manages the pool of links to the RDIC core along with the startup grace that governs failures
 * before the first connect. start launches one loop per slot. Each connected link goes through
 * serveLink, which counts it in upCount, registers a deferred that requestReconnect can complete,
 * and runs one reader and one writer until the link drops or a reconnect is requested.
 * StartupConnectGrace is told of attempts, connects and losses. From these it decides whether
 * pending calls fail yet and how soon to retry.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import com.yy.myuko.component.ktor.addressing.GarlenexSessionNativeLib
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Startup side of the first connect: while the startup connect is pending, failed connects keep the
 * pending calls waiting (up to [graceMs] from the first attempt) and are retried quickly.
 */
internal class StartupConnectGrace(
    private val currentTimeMs: () -> Long,
    private val isStartupConnectPending: () -> Boolean,
    private val onTransportReconnected: () -> Unit,
    private val publishWaitDeadline: (Long) -> Unit,
    private val graceMs: Long = 8_000L,
    private val fastRetryMs: Long = 200L,
) {
    /**
     * The value -1 means no attempt has happened yet. It is set only once and never reset, so the
     * grace window always counts from the very first attempt.
     */
    private var firstAttemptMs: Long = -1L
    private var everConnected = false
    private var lostSinceConnect = false

    fun onConnectAttempt() {
        if (firstAttemptMs < 0L) {
            firstAttemptMs = currentTimeMs()
            // For example, a first attempt at 1_000 with the default graceMs publishes a wait
            // deadline of 9_000.
            publishWaitDeadline(firstAttemptMs + graceMs)
        }
    }

    fun onConnected() {
        RdicStartupConnectState.isAwaitingFirstConnect = false
        // This fires only for a connect that follows an earlier connect and a loss since then. The
        // first connect does not fire it, and neither does a reconnect without a loss.
        if (everConnected && lostSinceConnect) onTransportReconnected()
        everConnected = true
        lostSinceConnect = false
    }

    fun onLost() {
        lostSinceConnect = true
    }

    /**
     * Grace holds only before any link has ever connected, while the startup connect is pending,
     * and within graceMs of the first attempt. For example, with a first attempt at 1_000, a check
     * at 8_999 is in grace but one at 9_000 is not.
     */
    private fun inGrace(): Boolean =
        !everConnected && isStartupConnectPending() &&
            (firstAttemptMs < 0L || currentTimeMs() - firstAttemptMs < graceMs)

    /** Pending calls fail only once the startup grace is over. */
    fun shouldFailPending(): Boolean = !inGrace()

    /**
     * During grace a retry waits fastRetryMs (200 by default) instead of the caller's backoff.
     */
    fun retryDelayMs(backoffMs: Long): Long = if (inGrace()) fastRetryMs else backoffMs
}

/**
 * A pool of [links] links to the RDIC core. Each slot connects with the session key, writes queued
 * calls from [requestBus] and completes their [pending] entries with the replies it reads.
 */
internal class RdicLinkPool(
    private val requestBus: RequestBus,
    private val responseBus: ResponseBus,
    val pending: PendingTable,
    startupGrace: StartupConnectGrace,
    private val isLoaded: () -> Boolean,
    private val openLink: (ByteArray, Int) -> RdicLink,
    val io: CoroutineDispatcher,
    val nowMs: () -> Long,
    private val onFirstConnect: (waitMs: Long, endpoint: String) -> Unit = { _, _ -> },
    val foreground: StateFlow<Boolean> = RdicAppVisibility.foreground,
    private val links: Int = 5,
    val reconnectBackoffMs: Long = 1_000L,
    private val readSessionKey: () -> ByteArray? = { GarlenexSessionNativeLib.nativeSessionKey() },
) {
    val grace: StartupConnectGrace = startupGrace
    // This counts links currently being served. serveLink increments it on entry and decrements it
    // in its finally block.
    private val up = MutableStateFlow(0)
    val upCount: StateFlow<Int> = up

    /** Consecutive connect-failure log lines; reset on a successful connect. */
    var connectFailLogs: Int = 0

    // The first-connect wait reported to onFirstConnect is measured from this construction time.
    private val startedMs = nowMs()

    @Volatile
    private var firstConnectSeen = false
    // Each served link registers one deferred here. Completing it makes that link's writer stop.
    private val live = CopyOnWriteArraySet<CompletableDeferred<Unit>>()

    fun log(message: String) {
        Logger.i { message }
    }

    // Returns null when the library is not loaded or when reading the key throws.
    fun sessionKey(): ByteArray? = if (!isLoaded()) null else runCatching { readSessionKey() }.getOrNull()

    fun connect(key: ByteArray, slot: Int): RdicLink = openLink(key, slot)

    /** A connect failed; true when no link is up, so the transport counts as down. */
    fun onLinkConnectFailed(): Boolean {
        val none = up.value == 0
        // The transport is marked down only when no link is up and the startup connect is no
        // longer pending.
        if (none && !RdicStartupConnectState.isStartupConnectPending()) RdicTransportConnectState.markDown()
        return none
    }

    suspend fun parkInBackground(slot: Int, isFreshConnect: Boolean) {
        log("rdic_link_park conn=$slot fresh=$isFreshConnect")
        // Suspends until the app is in the foreground, and returns at once if it already is.
        foreground.first { it }
    }

    fun requestReconnect() {
        // Only links serving at this moment are affected. A link that registers afterwards keeps
        // running.
        live.forEach { it.complete(Unit) }
    }

    fun start(scope: CoroutineScope): Job = scope.launch {
        // The flag is set before any slot starts, and it is cleared by the first onConnected.
        RdicStartupConnectState.isAwaitingFirstConnect = true
        repeat(links) { slot -> launch { rdicLinkLoop(this@RdicLinkPool, slot) } }
    }

    /**
     * Serves [link] until it drops or a reconnect is requested: one coroutine writes queued calls,
     * one reads replies. Returns true when the link was lost.
     */
    suspend fun serveLink(slot: Int, link: RdicLink, connectMs: Long): Boolean {
        val changed = CompletableDeferred<Unit>()
        // The deferred is registered before counting up, so requestReconnect can already reach
        // this link.
        live += changed
        up.update { it + 1 }
        if (!firstConnectSeen) {
            firstConnectSeen = true
            // Only the pool's first served link reports, with milliseconds since construction.
            // runCatching keeps a throwing callback from aborting the link.
            runCatching { onFirstConnect(nowMs() - startedMs, link.endpoint) }
        }
        grace.onConnected()
        RdicTransportConnectState.markConnectedAfterOutage()
        log("rdic_link_up conn=$slot connect_ms=$connectMs endpoint=${link.endpoint}")
        var lost = false
        try {
            coroutineScope {
                // The reader publishes each reply and then completes its pending entry. A read
                // error marks the link lost and completes changed so the writer stops.
                val reader = launch(io) {
                    try {
                        while (true) {
                            val event = link.receive()
                            responseBus.publish(event)
                            pending.complete(event)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        lost = true
                        changed.complete(Unit)
                    }
                }
                while (true) {
                    // The writer takes the normal and low lanes, and a null result ends the loop.
                    val event = requestBus.receiveLive(pending, changed, highPriority = false, lowPriority = true) ?: break
                    try {
                        withContext(io) { link.send(event) }
                        // A call is marked written only after send has returned.
                        pending.markWritten(event.token)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: RdicLinkNotSentException) {
                        // Nothing reached the wire, so the call fails with written=false and the
                        // link stays in use.
                        pending.fail(event.token, RdicTransportException(e.message ?: "rdic not sent", false))
                    } catch (e: Throwable) {
                        // Part of the request may have been sent, so the call fails with
                        // written=true and the link counts as lost.
                        pending.fail(event.token, RdicTransportException("rdic write failed: ${e.message}", true))
                        lost = true
                        break
                    }
                }
                // The writer has stopped, so the reader is cancelled to let coroutineScope return.
                reader.cancel()
            }
        } finally {
            // This cleanup also runs on cancellation. The close error is ignored, and the
            // transport is marked down only when the last link up was lost, not when a reconnect
            // was requested.
            live -= changed
            up.update { it - 1 }
            runCatching { link.close() }
            if (lost) grace.onLost()
            if (up.value == 0 && lost) RdicTransportConnectState.markDown()
        }
        // Returns true when the link was lost and false when the writer ended without a loss.
        return lost
    }
}
