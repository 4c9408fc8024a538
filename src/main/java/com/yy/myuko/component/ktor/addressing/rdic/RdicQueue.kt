package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/** Request token: matches a reply to the call that sent it. */
internal object RdicToken {
    fun new(): String = UUID.randomUUID().toString()
}

/** One queued semantic call, as the transport writes it. */
internal data class InvokeEvent(
    val token: String,
    val op: String,
    val params: String,
    val adSignature: String?,
    val authorization: String?,
    val route: String?,
    val highPriority: Boolean,
    val lowPriority: Boolean,
)

/** Outgoing calls, in three lanes: high, normal and low priority. */
internal class RequestBus {
    private val high = Channel<InvokeEvent>(Channel.UNLIMITED)
    private val normal = Channel<InvokeEvent>(Channel.UNLIMITED)
    private val low = Channel<InvokeEvent>(Channel.UNLIMITED)

    suspend fun enqueue(
        token: String,
        op: String,
        params: String?,
        adSignature: String?,
        authorization: String?,
        route: String?,
        highPriority: Boolean,
        lowPriority: Boolean,
    ) {
        val event = InvokeEvent(token, op, params.orEmpty(), adSignature, authorization, route, highPriority, lowPriority)
        when {
            highPriority -> high.send(event)
            lowPriority -> low.send(event)
            else -> normal.send(event)
        }
    }

    /**
     * The next call to write: high before normal before low. A receiver with [highPriority] takes
     * high-priority calls only; one without [lowPriority] leaves the low lane to others. Null when
     * [requestChanged] completes first.
     */
    suspend fun receivePrioritized(
        requestChanged: Deferred<Unit>,
        highPriority: Boolean,
        lowPriority: Boolean,
    ): InvokeEvent? {
        val takeNormal = !highPriority
        val takeLow = !highPriority && lowPriority
        while (true) {
            if (requestChanged.isCompleted) return null
            high.tryReceive().getOrNull()?.let { return it }
            if (takeNormal) normal.tryReceive().getOrNull()?.let { return it }
            if (takeLow) low.tryReceive().getOrNull()?.let { return it }
            return select<InvokeEvent?> {
                requestChanged.onAwait { null }
                high.onReceive { it }
                if (takeNormal) normal.onReceive { it }
                if (takeLow) low.onReceive { it }
            }
        }
    }
}

/** Replies read from the links, for anyone who listens. */
internal class ResponseBus {
    private val flow = MutableSharedFlow<ResponseEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ResponseEvent> get() = flow

    fun publish(event: ResponseEvent) {
        flow.tryEmit(event)
    }
}

/** One call in flight: [written] once the transport wrote it (or gave it up), [response] its reply. */
internal class PendingCall {
    val written = CompletableDeferred<Boolean>()
    val response = CompletableDeferred<RdicResponse>()
}

/** Calls in flight by token. */
internal class PendingTable {
    private val calls = ConcurrentHashMap<String, PendingCall>()

    fun registerCall(token: String): PendingCall = PendingCall().also { calls[token] = it }

    fun unregister(token: String) {
        calls.remove(token)
    }

    fun contains(token: String): Boolean = calls.containsKey(token)

    fun markWritten(token: String) {
        calls[token]?.written?.complete(true)
    }

    fun complete(event: CompleteEvent) {
        val call = calls[event.token] ?: return
        call.written.complete(true)
        call.response.complete(
            RdicResponse(
                status = event.status,
                body = event.body,
                served = event.served,
                retryAfterMs = event.retryAfterMs,
                bodyBytes = event.bodyBytes,
            ),
        )
    }

    fun fail(token: String, error: RdicTransportException) {
        val call = calls[token] ?: return
        call.written.complete(error.written)
        call.response.completeExceptionally(error)
    }

    fun failAll(error: RdicTransportException) {
        calls.keys.toList().forEach { fail(it, error) }
    }
}

/** Thrown by a link when nothing of the request reached the wire. */
internal class RdicLinkNotSentException(message: String) : java.io.IOException(message)

/** One connection to the RDIC core. */
internal interface RdicLink {
    val endpoint: String
    suspend fun send(event: InvokeEvent)
    suspend fun receive(): CompleteEvent
    fun close()
}

/** Writes queued calls to the core and hands its replies back. */
internal interface RdicTransportWorker {
    fun requestReconnect()
    fun start(scope: kotlinx.coroutines.CoroutineScope): kotlinx.coroutines.Job
}

enum class RdicBreakerVerdict { SUCCESS, FAILURE, NEUTRAL }

/** Per-invoke tally: at most one breaker failure is reported per invoke. */
internal class RdicBreakerCallTally : AbstractCoroutineContextElement(RdicBreakerCallTally) {
    var failureRecorded: Boolean = false

    companion object Key : CoroutineContext.Key<RdicBreakerCallTally>
}

/** Recovers after the core failed to decompress a reply; true when a resend may succeed. */
interface RdicDecompressRecovery {
    suspend fun recover(topic: String): Boolean
}

fun RdicResponse.isL4DecompressFailure(): Boolean = isL4DecompressFailure(this)

/** An L4-unavailable 503 (the request never reached the server), not a dormant one. */
internal fun isRetryableL4Unavailable(response: RdicResponse, idempotent: Boolean): Boolean =
    response.status == 503 && !isDormant503(response) && l4FailureReason(response.status, response.body) != null

/** Ops that start playback: they open the play-start window. */
internal val PLAY_START_CRITICAL_OPS = setOf(
    "video.detail",
    "resolve.episodes",
    "resolve.qualities",
    "resolve.exchange",
    "resolve.sign",
    "cloudvod.ticket",
)

/** Ops that wait while the play-start window is open. */
internal val PLAY_START_DEFERRED_OPS = setOf(
    "behavior.report",
    "device.heartbeat",
    "diagnostic.play",
    "ad.reportEvent",
    "push.token",
)

/** Ops that read only, so the core may send them again after a tunnel reset. */
internal object RdicReplaySafeOps {
    private val readVerbs = listOf("get", "list", "load", "detail", "query", "search", "version")

    fun isReplaySafe(op: String): Boolean =
        op in RDIC_HIGH_PRIORITY_OPS || op.substringAfterLast('.').let { verb -> readVerbs.any { verb.startsWith(it) } }
}

/**
 * Whether the core has answered for real (anything but a dormant 503 or a call it never saw).
 * [firstReadyCount] counts the not-ready → ready edges.
 */
class RdicCoreReadiness {
    private val ready = MutableStateFlow(false)
    private val count = MutableStateFlow(0)
    val firstReadyCount: StateFlow<Int> = count.asStateFlow()

    fun isReady(): Boolean = ready.value

    fun observe(response: RdicResponse) {
        if (!response.sentToCore) return
        if (isDormant503(response)) {
            ready.value = false
        } else if (ready.compareAndSet(false, true)) {
            count.value += 1
        }
    }

    companion object {
        val process = RdicCoreReadiness()
    }
}

/**
 * Holds calls that are not part of the first screen until the first screen has its content
 * ([open]) or [capMs] passed; the held calls then go out through [postHomeLanes] lanes.
 */
class RdicFirstScreenGate(
    private val enabled: Boolean = true,
    private val firstScreenOps: Set<String> = RDIC_HIGH_PRIORITY_OPS,
    private val capMs: Long = 5_000L,
    postHomeLanes: Int = 2,
    private val staggerMs: Long = 50L,
) {
    private val opened = MutableStateFlow(!enabled)
    private val lanes = Semaphore(postHomeLanes)

    @Volatile
    private var openReason: String? = null

    /** Waits for this op's turn; true when it holds a post-home lane ([releasePostHomeLane]). */
    suspend fun awaitTurn(op: String): Boolean {
        if (!enabled || op in firstScreenOps || opened.value) return false
        withTimeoutOrNull(capMs) { opened.first { it } }
        lanes.acquire()
        return true
    }

    fun releasePostHomeLane() {
        lanes.release()
    }

    /** Spreads dormant retries of ops held by the gate. */
    fun retryStaggerMs(op: String): Long = if (!enabled || op in firstScreenOps) 0L else staggerMs

    fun isOpen(): Boolean = opened.value

    /** Suspends until the gate is open. */
    suspend fun awaitOpen() {
        opened.first { it }
    }

    fun open(reason: String) {
        if (opened.compareAndSet(false, true)) {
            openReason = reason
            Logger.i { "rdic_first_screen_gate open reason=$reason" }
        }
    }

    fun diagFields(): Map<String, String> =
        mapOf("fsg_open" to opened.value.toString(), "fsg_reason" to (openReason ?: ""))

    companion object {
        val process = RdicFirstScreenGate()
        val ALWAYS_OPEN = RdicFirstScreenGate(enabled = false)
    }
}
