/*
 * Runs one semantic request end to end over a request bus and a table of pending calls, and wraps
 * it in network, scheduling and recovery rules. Both public entry points go through
 * invokeInternal, which checks connectivity (with an optional grace wait), takes a turn at the
 * first-screen gate and the play-start window, then calls invokeAfterGates. That method chains the
 * dormant-503 retry, the L4-unavailable retry, the tunnel-reset replay and the decompress-failure
 * resend, each taking the previous response, and then reports the outcome to signals, traces and
 * link-quality tracking. Each single send goes through invokeOnce, which applies the optional
 * circuit breaker and a two-phase timeout: a queue budget until the first write, then timeoutMs
 * for the reply. A per-call tally in the coroutine context lets the breaker record at most one
 * failure per invokeInternal call.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import com.yy.myuko.component.ktor.addressing.GarlenexAppForeground
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * queueWaitBudgetMs defaults to timeoutMs, so by default a single send can take up to twice
 * timeoutMs: one budget while it waits in the queue, and another while it waits for the reply.
 * queueWaitBudgetMs also caps the total time that retryL4Unavailable may spend.
 */
class RdicInvoker internal constructor(
    internal val requestBus: RequestBus,
    internal val pending: PendingTable,
    internal val timeoutMs: Long,
    private val firstScreenGate: RdicFirstScreenGate = RdicFirstScreenGate.ALWAYS_OPEN,
    internal val queueWaitBudgetMs: Long = timeoutMs,
    internal val log: (String) -> Unit = { m ->
        Logger.i { m }
    },
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val isOnline: () -> Boolean = { true },
    private val isNetworkValidated: () -> Boolean? = { null },
    private val offlineGraceMs: () -> Long = { 0L },
    private val firstProvisionWaitMs: Long = 0L,
    private val coreReadiness: RdicCoreReadiness = RdicCoreReadiness(),
    private val highPriorityOps: Set<String> = emptySet(),
    private val lowPriorityOps: Set<String> = emptySet(),
    private val decompressRecovery: () -> RdicDecompressRecovery? = { null },
    private val playStartWindow: RdicPlayStartWindow = RdicPlayStartWindow.DISABLED,
    private val circuitBreaker: RdicHostCircuitBreaker? = null,
    private val l4Retry: RdicL4RetryPolicy? = null,
) : RoutedSemanticInvoker {

    // Set from outside. It is called only for idempotent sends that were written and then timed
    // out, before the timeout exception is thrown.
    internal var forceReconnect: (suspend () -> Unit)? = null

    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun attempt(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        firstWrite: CompletableDeferred<Unit>,
        route: String?,
    ): RdicResponse = coroutineScope {
        // Each attempt gets a fresh token, so a resend never shares a pending entry with an
        // earlier try.
        val requestId = RdicToken.new()
        val call = pending.registerCall(requestId)
        val highPriority = op in highPriorityOps
        val lowPriority = !highPriority && op in lowPriorityOps
        // UNDISPATCHED runs enqueue at once, up to its first suspension, so the request is queued
        // before this coroutine waits for the response.
        val enqueue = launch(start = CoroutineStart.UNDISPATCHED) {
            requestBus.enqueue(requestId, op, params, adSignature, authorization, route, highPriority, lowPriority)
        }
        val writeWatch = launch(start = CoroutineStart.UNDISPATCHED) {
            // firstWrite is shared by the caller across the whole attempt. invokeOnceUnguarded
            // uses it to end its queue phase and to tell "never sent" apart from "sent but no
            // reply".
            if (call.written.await()) firstWrite.complete(Unit)
        }
        try {
            call.response.await()
        } catch (e: RdicTransportException) {
            // 请求实际已写出时，把异常补标为 written
            if (!e.written && call.written.isCompleted && call.written.getCompleted()) {
                throw RdicTransportException(e.message ?: "", true)
            }
            throw e
        } finally {
            enqueue.cancel()
            writeWatch.cancel()
            // This covers a write that lands just before the response or the failure, when
            // writeWatch may already have been cancelled and firstWrite would otherwise stay open.
            if (call.written.isCompleted && call.written.getCompleted()) {
                firstWrite.complete(Unit)
            }
            // NonCancellable makes sure the pending entry is removed even when the caller
            // cancelled this attempt on a timeout.
            withContext(NonCancellable) {
                pending.unregister(requestId)
            }
        }
    }

    // Polls every 100 ms until offlineGraceMs has passed. For a budget of 350 ms, the checks
    // happen at about 100, 200, 300 and 400 ms, because the loop tests the elapsed time before it
    // sleeps. A budget of zero or less returns false at once, with no wait.
    private suspend fun awaitOnlineWithinGrace(op: String): Boolean {
        val budget = offlineGraceMs()
        if (budget <= 0L) return false
        val deadline = timeSource.markNow()
        while (deadline.elapsedNow().inWholeMilliseconds < budget) {
            delay(100L)
            if (onlineNow()) {
                log("rdic offline_grace op=$op online_after_ms=" +
                        deadline.elapsedNow().inWholeMilliseconds)
                return true
            }
        }
        log("rdic offline_grace op=$op still_offline grace_ms=$budget")
        return false
    }

    // A no-op here. invokeAfterGates calls it before each call chain.
    private suspend fun debugDelay(op: String) = Unit

    // Always returns null, so invokeAfterGates always takes the run branch.
    private fun debugFailure(op: String, params: String?): RdicResponse? = null

    private suspend fun invokeAfterGates(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
    ): RdicResponse {
        // This mark times the whole recovery chain. The same mark is passed to retryL4Unavailable,
        // so its budget counts the time already spent on dormant retries.
        val started = timeSource.markNow()
        val resp = try {
            debugDelay(op)
            debugFailure(op, params)?.let {
                recoverAfterDecompressFailure(
                    op, params, adSignature, authorization, idempotent, it,
                )
            } ?: run {
                // The order matters, because each stage takes the previous response. The dormant
                // 503 is settled first, then the L4-unavailable retries, then one replay after a
                // tunnel reset, and last a resend after a decompress failure.
                val parked = invokeWithDormantRetry(op, params, adSignature, authorization, idempotent, route)
                val retried = retryL4Unavailable(op, params, adSignature, authorization, idempotent, route, parked, started)
                val replayed = replayAfterTunnelReset(op, params, adSignature, authorization, idempotent, retried)
                recoverAfterDecompressFailure(op, params, adSignature, authorization, idempotent, replayed)
            }
        } catch (e: RdicTimeoutException) {
            RdicChannelSignals.emit { RdicChannelSignal(RdicChannelSignalKind.INVOKE_TIMEOUT, op) }
            RdicLinkQuality.observe(op, null, started.elapsedNow().inWholeMilliseconds)
            RdicCallTrace.record {
                RdicCallRecord(op, "timeout", null, started.elapsedNow().inWholeMilliseconds)
            }
            throw e
        } catch (e: RdicTransportException) {
            RdicChannelSignals.emit { RdicChannelSignal(RdicChannelSignalKind.TRANSPORT_DISCONNECTED, op) }
            RdicLinkQuality.observe(op, null, started.elapsedNow().inWholeMilliseconds)
            RdicCallTrace.record {
                RdicCallRecord(op, "disconnected", null, started.elapsedNow().inWholeMilliseconds)
            }
            throw e
        }
        if (RdicChannelSignals.hasListener) {
            channelSignalOf(op, resp)?.let { RdicChannelSignals.emit { it } }
        }
        // Dormant 503 replies are not forwarded to GarlenexAppForeground.
        if (!isDormant503(resp)) GarlenexAppForeground.observeReply(resp.status, resp.body)
        RdicCallTrace.record { callRecordOf(op, resp, started.elapsedNow().inWholeMilliseconds) }
        RdicLinkQuality.observe(op, resp, started.elapsedNow().inWholeMilliseconds)
        RdicReplyTap.observe(op, resp)
        // Only a server error that reached the core gets a snapshot of isNetworkValidated(), which
        // is null when no validator is supplied.
        val discardedAt5xx = resp.status in SERVER_ERROR_STATUS && resp.sentToCore
        return if (discardedAt5xx) resp.copy(netValidated = isNetworkValidated()) else resp
    }

    private suspend fun invokeInternal(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
    ): RdicResponse {
        // When the device is offline and stays offline through the grace wait, a 503 is built
        // locally and marked sentToCore=false. It gets a trace record with 0 ms elapsed, and no
        // gate or breaker is touched.
        if (!onlineNow() && !awaitOnlineWithinGrace(op)) {
            val offline503 = RdicResponse(
                status = 503,
                body = "L4 unavailable: system reports no network; downgrade=tunnel-unreachable",
                sentToCore = false,
            )
            if (RdicChannelSignals.hasListener) {
                channelSignalOf(op, offline503)?.let { RdicChannelSignals.emit { it } }
            }
            RdicCallTrace.record {
                RdicCallRecord(op, "offline", offline503.status, 0L, null, false)
            }
            return offline503
        }
        // awaitTurn reports whether this call was moved to the post-home lane. That lane must be
        // released exactly once, on every path after this line.
        val demoted = firstScreenGate.awaitTurn(op)
        try {
            // 先等 play_start window 的轮次，再计入进行中
            playStartWindow.awaitTurn(op)
            playStartWindow.enter(op)
        } catch (cancelled: Throwable) {
            if (demoted) firstScreenGate.releasePostHomeLane()
            throw cancelled
        }
        try {
            val invoke = if (circuitBreaker != null)
                // A fresh tally per call is what lets recordBreakerFailure skip every failure
                // after the first one in this invocation.
                withContext(RdicBreakerCallTally()) {
                    invokeAfterGates(op, params, adSignature, authorization, idempotent, route)
                }
            else
                invokeAfterGates(op, params, adSignature, authorization, idempotent, route)
            return invoke
        } finally {
            // The nested finally releases the lane even when exit throws.
            try {
                playStartWindow.exit(op)
            } finally {
                if (demoted) firstScreenGate.releasePostHomeLane()
            }
        }
    }

    private suspend fun invokeOnce(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
        guardedByBreaker: Boolean = true,
    ): RdicResponse {
        // Routed calls, unguarded probes and setups with no breaker skip admit and record nothing.
        if (!guardedByBreaker || circuitBreaker == null || route != null)
            return invokeOnceUnguarded(op, params, adSignature, authorization, idempotent, route)
        circuitBreaker.admit(op)
        val resp = try {
            invokeOnceUnguarded(op, params, adSignature, authorization, idempotent, route)
        } catch (e: RdicTimeoutException) {
            // A timeout counts against the breaker only when the request was written. A request
            // that timed out in the queue never reached the host.
            if (e.written) recordBreakerFailure(circuitBreaker, op, "timeout")
            throw e
        }
        when (breakerVerdictOf(resp)) {
            RdicBreakerVerdict.FAILURE -> recordBreakerFailure(circuitBreaker, op, "status=${resp.status}")
            RdicBreakerVerdict.SUCCESS -> circuitBreaker.onSuccess(op)
            RdicBreakerVerdict.NEUTRAL -> Unit
        }
        return resp
    }

    private suspend fun invokeOnceUnguarded(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
    ): RdicResponse {
        // Only idempotent calls capture forceReconnect, because only they may be sent again safely
        // over a new connection.
        val reconnect = if (idempotent) forceReconnect else null
        val firstWrite = CompletableDeferred<Unit>()
        val settled = CompletableDeferred<Unit>()
        val response = coroutineScope {
            val call = async { attempt(op, params, adSignature, authorization, firstWrite, route) }
            call.invokeOnCompletion { settled.complete(Unit) }
            // 排队阶段：等到首次写出或调用提前结束
            val leftQueue = withTimeoutOrNull(queueWaitBudgetMs) {
                select<Unit> {
                    firstWrite.onAwait {}
                    settled.onAwait {}
                }
            }
            if (leftQueue == null) {
                call.cancel()
                return@coroutineScope null
            }
            // Phase two waits for the reply. If the attempt failed, await rethrows its exception
            // here instead of returning null.
            withTimeoutOrNull(timeoutMs) { call.await() } ?: run {
                call.cancel()
                null
            }
        }
        if (response != null) return response
        // An unwritten timeout is thrown with written=false and without a reconnect, because
        // nothing was on the wire.
        if (!firstWrite.isCompleted)
            throw RdicTimeoutException(
                "rdic invoke timeout op=$op queued ${queueWaitBudgetMs}ms, never sent",
                false,
            )
        reconnect?.invoke()
        throw RdicTimeoutException("rdic invoke timeout op=$op after ${timeoutMs}ms")
    }

    // Retries while the reply is a dormant 503. The default delay grows by half each time and is
    // capped at 500 ms: 100, 150, 225, 337, then 500 ms. A retryAfterMs from the response replaces
    // that delay. A retryAfterMs above 60 s stops the retries and returns the last reply.
    private suspend fun invokeWithDormantRetry(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
    ): RdicResponse {
        val firstResponseStarted = timeSource.markNow()
        var response = invokeOnce(op, params, adSignature, authorization, idempotent, route)
        coreReadiness.observe(response)
        var dormant = isDormant503(response)
        if (dormant) {
            Logger.e { "RDIC-DORMANT op=$op first-attempt 503 dormant (bootstrap not ready) -> bounded retry" }
        }
        var nonIdempotentDormantWaitLogged = false
        var delayMs = 100L
        var retries = 0
        // This behaves as an if: a first reply that is not dormant is returned with no retry.
        while (!dormant) return response
        // At least 17 retries are allowed. After that, the loop goes on only while a
        // first-provision budget is set, the core is not ready, the op is not in
        // DORMANT_KEEP_SHORT_WINDOW_OPS, the device is online, and the elapsed time plus the
        // current default delay still fits the budget.
        while (retries < 17
            || (firstProvisionWaitMs > 0L && !coreReadiness.isReady()
                && op !in DORMANT_KEEP_SHORT_WINDOW_OPS && isOnline()
                && firstResponseStarted.elapsedNow().inWholeMilliseconds + delayMs < firstProvisionWaitMs)
        ) {
            if (retries >= 17 && !nonIdempotentDormantWaitLogged) {
                nonIdempotentDormantWaitLogged = true
                Logger.i {
                    "RDIC-DORMANT op=$op wait_first_provision waited_ms=" +
                        firstResponseStarted.elapsedNow().inWholeMilliseconds +
                        " budget_ms=$firstProvisionWaitMs"
                }
            }
            // core 建议的 retryAfter 超过 60s 时不再等待，直接放弃
            response.retryAfterMs?.let { if (it > 60_000L) break }
            val waitMs = response.retryAfterMs?.coerceAtLeast(0L) ?: delayMs
            // While the core is not ready, the wait ends early as soon as firstReadyCount turns
            // positive, so a call can go out right after provisioning finishes.
            if (coreReadiness.isReady()) delay(waitMs)
            else withTimeoutOrNull(waitMs) { coreReadiness.firstReadyCount.first { it > 0L } }
                ?.let { Logger.i { "RDIC-DORMANT op=$op woke_on_ready retry#${retries + 1}" } }
            // 重试前按 firstScreenGate 给出的间隔错开
            delay(firstScreenGate.retryStaggerMs(op))
            response = invokeOnce(op, params, adSignature, authorization, idempotent, route)
            coreReadiness.observe(response)
            retries++
            Logger.e { "RDIC-DORMANT op=$op retry#$retries delayMs=$waitMs status=${response.status}" }
            dormant = isDormant503(response)
            if (!dormant) return response
            delayMs = minOf(500L, delayMs + delayMs / 2)
        }
        if (nonIdempotentDormantWaitLogged) {
            Logger.i {
                "RDIC-DORMANT op=$op give_up retries=$retries waited_ms=" +
                    firstResponseStarted.elapsedNow().inWholeMilliseconds
            }
        }
        return response
    }

    // Every connectivity check is also passed to the breaker, if there is one.
    private suspend fun onlineNow(): Boolean = isOnline().also {
        circuitBreaker?.observeOnline(it)
    }

    private suspend fun recordBreakerFailure(
        breaker: RdicHostCircuitBreaker,
        op: String,
        reason: String,
    ) {
        // With a tally in the context, only the first failure per invokeInternal call reaches the
        // breaker. Later retries in the same call are ignored.
        val tally = coroutineContext[RdicBreakerCallTally]
        if (tally != null) {
            if (tally.failureRecorded) return
            tally.failureRecorded = true
        }
        breaker.onFailure(op, reason)
    }

    private suspend fun recoverAfterDecompressFailure(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        response: RdicResponse,
    ): RdicResponse {
        if (!isL4DecompressFailure(response)) return response
        // Any error from the recovery hook counts as "not recovered". Cancellation is the only
        // exception that still propagates.
        val recovered = decompressRecovery()?.let {
            try {
                it.recover(op)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                false
            }
        } ?: false
        val resend = recovered && idempotent && isOnline()
        log("rdic_decompress_failed op=$op recovered=$recovered idempotent=$idempotent resend=$resend")
        if (!resend) return response
        // The resend goes out with no route and repeats the dormant retry. It is not passed back
        // through the L4 retry or the replay stages.
        val resent = invokeWithDormantRetry(op, params, adSignature, authorization, idempotent, null)
        coreReadiness.observe(resent)
        log("rdic_decompress_resend op=$op status=${resent.status} " +
            "again_failed=${isL4DecompressFailure(resent)}")
        return resent
    }

    private suspend fun replayAfterTunnelReset(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        response: RdicResponse,
    ): RdicResponse {
        if (!idempotent) return response
        // Only a reply whose L4 failure reason is tunnel-reset-not-replayed qualifies, and only
        // for idempotent ops while online.
        if (l4FailureReason(response.status, response.body) != "tunnel-reset-not-replayed") return response
        if (!isOnline()) return response
        val waited = timeSource.markNow()
        val replayed = try {
            // One replay, bounded to 8 s overall. A timeout or a transport failure falls back to
            // the original response.
            withTimeoutOrNull(8_000L) {
                invokeOnce(op, params, adSignature, authorization, idempotent, null)
            }
        } catch (_: RdicTimeoutException) {
            null
        } catch (_: RdicTransportException) {
            null
        }
        val retryable = replayed != null && !isDormant503(replayed) &&
            l4FailureReason(replayed.status, replayed.body) == null
        log("rdic_replay_after_reset op=$op result=${if (retryable) "ok" else "gave_up"} " +
            "status=${replayed?.status ?: "none"} " +
            "wait_ms=${waited.elapsedNow().inWholeMilliseconds}")
        if (!retryable || replayed == null) return response
        coreReadiness.observe(replayed)
        if (RdicChannelSignals.hasListener) {
            // The signal is built from the original reset response, not from the replay, so
            // listeners still see that the tunnel was reset.
            channelSignalOf(op, response)?.let { RdicChannelSignals.emit { it } }
        }
        return replayed
    }

    // Retries L4-unavailable replies up to policy.maxRetries times. This stage is skipped with no
    // policy or with a route. The stage stops if the next wait would go past queueWaitBudgetMs,
    // measured from started. For example, with 9,200 ms already used, a 1,000 ms wait and a 10,000
    // ms budget, it stops and returns the last reply.
    private suspend fun retryL4Unavailable(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
        route: String?,
        parked: RdicResponse,
        started: TimeMark,
    ): RdicResponse {
        val policy = l4Retry ?: return parked
        if (route != null) return parked
        var response = parked
        var retries = 0
        while (retries < policy.maxRetries && isRetryableL4Unavailable(response, idempotent)) {
            // 有 retryAfter 时按其等待（超过 60s 放弃），否则按策略退避
            response.retryAfterMs?.let { if (it > 60_000L) {
                log("rdic_l4_retry op=$op stop=retry_after_too_long retry_after_ms=$it")
                return response
            } }
            val waitMs = response.retryAfterMs?.coerceAtLeast(0L) ?: policy.delayForAttempt(retries + 1)
            val elapsed = started.elapsedNow().inWholeMilliseconds
            if (elapsed + waitMs > queueWaitBudgetMs) {
                log("rdic_l4_retry op=$op stop=budget elapsed_ms=$elapsed wait_ms=$waitMs budget_ms=$queueWaitBudgetMs")
                break
            }
            delay(waitMs)
            if (!onlineNow()) break
            retries++
            response = try {
                invokeWithDormantRetry(op, params, adSignature, authorization, idempotent, null)
            } catch (e: RdicCircuitOpenException) {
                log("rdic_l4_retry op=$op stop=circuit_open attempt=$retries")
                return response
            }
            log("rdic_l4_retry op=$op attempt=$retries wait_ms=$waitMs status=${response.status}")
        }
        return response
    }

    override suspend fun invoke(
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        idempotent: Boolean,
    ): RdicResponse =
        invokeInternal(op, params, adSignature, authorization, idempotent, route = null)

    override suspend fun invokeRouted(
        op: String,
        params: String?,
        authorization: String?,
        route: String?,
    ): RdicResponse =
        invokeInternal(op, params, adSignature = null, authorization, idempotent = false, route)

    // Sends once with no gates, no breaker, no dormant retry and no recovery stages. It still
    // updates coreReadiness, and because the probe is idempotent, it may trigger forceReconnect
    // after a written timeout.
    suspend fun probeOnce(op: String, params: String?): RdicResponse {
        if (!onlineNow()) {
            return RdicResponse(
                status = 503,
                body = "L4 unavailable: system reports no network; downgrade=tunnel-unreachable",
                sentToCore = false,
            )
        }
        return invokeOnce(op, params, null, null, idempotent = true, null, guardedByBreaker = false)
            .also { coreReadiness.observe(it) }
    }
}
