package com.yy.myuko.component.ktor.addressing.rdic

import com.yy.myuko.core.platform.retryJitterMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Per-slot connect/reconnect loop of [RdicLinkPool]: reads the session key,
 * connects, hands the link to [RdicLinkPool.serveLink] and reconnects after a
 * backoff when it drops. Cancellation is rethrown untouched so the loop stops.
 */
internal suspend fun CoroutineScope.rdicLinkLoop(
    pool: RdicLinkPool,
    slot: Int,
) {
    // Only slot 0 runs as the fresh-connect slot, and every slot starts with zero misses.
    rdicLinkLoopIteration(pool, slot, 0, slot == 0)
}

/**
 * One iteration of [rdicLinkLoop]; every path that loops again ends in a tail call.
 *
 * @param failures consecutive session-key misses; reset once a key is read.
 * @param isFreshConnect true for slot 0, which drives the grace machine and the
 *   CONNECT_FAILED signals; other slots wait for a live link and use the plain backoff.
 */
private tailrec suspend fun CoroutineScope.rdicLinkLoopIteration(
    pool: RdicLinkPool,
    slot: Int,
    failures: Int,
    isFreshConnect: Boolean,
) {
    if (!isActive) return

    // Secondary slots only connect once at least one link is up.
    if (!isFreshConnect) {
        // Returns at once if a link is already up; otherwise suspends until one comes up.
        pool.upCount.first { it > 0 }
    }

    val sessionKey = pool.sessionKey()
    if (sessionKey == null) {
        var newFailures = failures
        // The && short-circuit means only slot 0 counts misses. Equality fires the signal once, on
        // the tenth miss in a row.
        if (isFreshConnect && ++newFailures == 10) {
            RdicChannelSignals.emit {
                RdicChannelSignal(
                    RdicChannelSignalKind.CONNECT_FAILED,
                    detail = "session_key_unavailable",
                )
            }
        }
        // Key misses wait a jittered backoff and keep their miss count.
        delay(retryJitterMs(pool.reconnectBackoffMs))
        rdicLinkLoopIteration(pool, slot, newFailures, isFreshConnect)
        return
    }

    if (isFreshConnect) pool.grace.onConnectAttempt()
    val startMs = pool.nowMs()
    var connectError: Throwable? = null
    // Connect off the caller's dispatcher; cancellation is rethrown
    // untouched so teardown stops this loop.
    val link: RdicLink? = try {
        withContext(pool.io) { pool.connect(sessionKey, slot) }
    } catch (e: CancellationException) {
        // Caught before Throwable so cancellation is not recorded as a connect error.
        throw e
    } catch (e: Throwable) {
        connectError = e
        null
    }
    val connectMs = pool.nowMs() - startMs
    if (link == null) {
        // At most 16 failure lines per run of failures; the cap resets on the next successful
        // connect.
        if (pool.connectFailLogs < 16) {
            pool.connectFailLogs++
            runCatching {
                val cls = connectError?.let { it::class.simpleName }
                val msg = connectError?.message
                pool.log(
                    "rdic_link_connect_fail conn=$slot connect_ms=$connectMs " +
                        "cls=$cls msg=$msg live_links=${pool.upCount.value}",
                )
            }
        }
        // On slot 0 the grace machine decides whether a failed connect fails
        // the pending calls and raises the CONNECT_FAILED signal.
        val withinGrace = pool.onLinkConnectFailed()
        if (isFreshConnect && withinGrace && pool.grace.shouldFailPending()) {
            // Guarded so that a throwing failAll still lets the signal go out.
            runCatching { pool.pending.failAll(RdicTransportException("rdic transport disconnected", false)) }
            RdicChannelSignals.emit {
                RdicChannelSignal(RdicChannelSignalKind.CONNECT_FAILED, detail = "loopback_connect_failed")
            }
        }
    } else {
        pool.connectFailLogs = 0
        val servedLost = pool.serveLink(slot, link, connectMs)

        // A lost link in the background parks, then restarts with no reconnect delay.
        if (servedLost && !pool.foreground.value && isActive) {
            // Park while in the background, then start over.
            pool.parkInBackground(slot, isFreshConnect)
            rdicLinkLoopIteration(pool, slot, 0, isFreshConnect)
            return
        }
    }

    // Cancellation may have arrived during the connect or the serve.
    if (!isActive) return

    // Slot 0 takes its delay from the grace machine; other slots use the fixed backoff without
    // jitter.
    val delayMs = if (isFreshConnect) pool.grace.retryDelayMs(pool.reconnectBackoffMs) else pool.reconnectBackoffMs
    delay(delayMs)
    rdicLinkLoopIteration(pool, slot, 0, isFreshConnect)
}
