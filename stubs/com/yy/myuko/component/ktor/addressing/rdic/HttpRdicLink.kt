// Stand-in for the native RDIC core (libgarlenex), which can't be had: its link to the API server, over plain HTTP.
package com.yy.myuko.component.ktor.addressing.rdic

import com.yy.myuko.component.ktor.PlatformHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** The HTTP path of a semantic op: "risk.report" is `/api/v1/app/client/risk/report`. */
fun rdicSemanticPath(op: String): String = "/api/v1/app/client/" + op.replace('.', '/')

/**
 * RDIC link without the native core: each call is POSTed to [baseUrl] + [rdicSemanticPath] with its
 * params as the JSON body, the op in `X-ZQ-Semantic-Op` and the session in `Authorization`; the
 * reply's status and body come back as they are. A call that reaches no server answers as an L4
 * 503, as the core does when the tunnel is unreachable.
 */
internal class HttpRdicLink(
    private val client: HttpClient,
    private val baseUrl: String,
) : RdicLink {
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private val replies = Channel<CompleteEvent>(Channel.UNLIMITED)

    @Volatile
    private var closed = false
    override val endpoint: String = baseUrl

    override suspend fun send(event: InvokeEvent) {
        if (closed) throw RdicLinkNotSentException("rdic link closed before write")
        scope.launch {
            val reply = try {
                call(event)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CompleteEvent(
                    event.token, 503,
                    "L4 unavailable: ${e::class.simpleName}; downgrade=tunnel-unreachable",
                    null, null, -1L,
                )
            }
            replies.send(reply)
        }
    }

    private suspend fun call(event: InvokeEvent): CompleteEvent {
        val response = client.post(baseUrl.trimEnd('/') + rdicSemanticPath(event.op)) {
            header("X-ZQ-Semantic-Op", event.op)
            event.authorization?.let { header(HttpHeaders.Authorization, it) }
            contentType(ContentType.Application.Json)
            setBody(event.params.ifEmpty { "{}" })
        }
        val bytes = response.bodyAsBytes()
        val retryAfterMs = response.headers[HttpHeaders.RetryAfter]?.toLongOrNull()?.times(1000L)
        return CompleteEvent(event.token, response.status.value, bytes.decodeToString(), null, retryAfterMs, bytes.size.toLong())
    }

    override suspend fun receive(): CompleteEvent = replies.receive()

    override fun close() {
        closed = true
        scope.cancel()
        replies.close()
    }
}

/** Transport worker over [HttpRdicLink]s to [baseUrl] (`ktor.client.request.url`). */
internal class HttpRdicTransportWorker(
    requestBus: RequestBus,
    responseBus: ResponseBus,
    pending: PendingTable,
    baseUrl: String,
    client: HttpClient = PlatformHttpClient(),
) : RdicTransportWorker {
    private val pool = RdicLinkPool(
        requestBus = requestBus,
        responseBus = responseBus,
        pending = pending,
        startupGrace = StartupConnectGrace(
            currentTimeMs = { System.nanoTime() / 1_000_000L },
            isStartupConnectPending = RdicStartupConnectState::isStartupConnectPending,
            onTransportReconnected = RdicTransportConnectState::markConnectedAfterOutage,
            publishWaitDeadline = RdicTransportConnectState::publishWaitDeadline,
        ),
        isLoaded = { true },
        openLink = { _, _ -> HttpRdicLink(client, baseUrl) },
        io = Dispatchers.IO,
        nowMs = { System.nanoTime() / 1_000_000L },
        links = 1,
        readSessionKey = { ByteArray(0) },
    )

    override fun requestReconnect() {
        pool.requestReconnect()
    }

    override fun start(scope: CoroutineScope): Job = pool.start(scope)
}
