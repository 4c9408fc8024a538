/*
 * Wires RdicInvoker to a RequestBus and PendingTable, optionally starting an
 * HttpRdicTransportWorker on the test scope that posts to a local CIO server. The worker shares
 * the invoker's bus and table. With no worker started, nothing takes requests off the bus and the
 * test expects a timeout with nothing written. One server route echoes the semantic-op header,
 * Authorization and body; another answers 503 "op dormant" twice before succeeding. Tests cover
 * path and header mapping, retry of dormant ops, the offline short-circuit, an unreachable base
 * URL, and unsent timeouts.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.http.HttpStatusCode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class RdicInvokerTest {
    private var server: EmbeddedServer<*, *>? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the scope is cancelled in
     * tearDown to stop any worker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * getAndDecrement gives 2 then 1 for the first two calls, both dormant. The third sees 0 and
     * succeeds, leaving -1.
     */
    private val dormantLeft = AtomicInteger(2)

    @After
    fun tearDown() {
        scope.cancel()
        server?.stop(0, 0)
    }

    private fun startServer(): String {
        val started = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                // The op "type.listActive" maps to this path under /api/v1/app/client/, and the op
                // name also travels in the X-ZQ-Semantic-Op header.
                post("/api/v1/app/client/type/listActive") {
                    val op = call.request.headers["X-ZQ-Semantic-Op"]
                    val auth = call.request.headers["Authorization"]
                    // The raw request body is spliced in as the "params" value, so the expected
                    // JSON shows the params string was sent unchanged.
                    call.respondText("""{"op":"$op","auth":"$auth","params":${call.receiveText()}}""")
                }
                post("/api/v1/app/client/home/load") {
                    if (dormantLeft.getAndDecrement() > 0) {
                        call.respondText("op dormant", status = HttpStatusCode.ServiceUnavailable)
                    } else {
                        call.respondText("""{"ok":true}""")
                    }
                }
            }
        }.start(wait = false)
        server = started
        return "http://127.0.0.1:" + runBlocking { started.engine.resolvedConnectors().first().port }
    }

    /**
     * A null baseUrl starts no transport worker; online feeds the invoker's isOnline check.
     */
    private fun invoker(baseUrl: String?, timeoutMs: Long = 5_000L, online: Boolean = true): RdicInvoker {
        val requests = RequestBus()
        val pending = PendingTable()
        if (baseUrl != null) HttpRdicTransportWorker(requests, ResponseBus(), pending, baseUrl).start(scope)
        return RdicInvoker(requests, pending, timeoutMs, isOnline = { online })
    }

    @Test
    fun semanticOpIsPostedToItsPathOnTheBaseUrl() = runBlocking {
        val rdic = invoker(startServer())
        val resp = rdic.invoke("type.listActive", """{"page":1}""", null, "Bearer t", idempotent = true)
        assertEquals(200, resp.status)
        assertEquals("""{"op":"type.listActive","auth":"Bearer t","params":{"page":1}}""", resp.body)
        assertTrue(resp.sentToCore)
    }

    @Test
    fun dormantOpIsRetriedUntilProvisioned() = runBlocking {
        val resp = invoker(startServer()).invoke("home.load", "{}", null, null, idempotent = true)
        assertEquals(200, resp.status)
        // -1 means exactly three requests reached the server: two dormant answers and one success.
        assertEquals(-1, dormantLeft.get())
    }

    @Test
    fun offlineUnreachableAndUnsentCalls() = runBlocking {
        // Offline: answered at once, nothing sent.
        val offline = invoker(null, online = false).invoke("video.detail", "{}", null, null, idempotent = true)
        // Offline calls get 503 with sentToCore false, without touching the bus.
        assertEquals(503, offline.status)
        assertFalse(offline.sentToCore)
        // No server at the base URL: the core's L4-unavailable answer.
        val unreachable = invoker("http://127.0.0.1:1").invoke("video.detail", "{}", null, null, idempotent = true)
        // l4FailureReason maps the status and body produced for the failed connection to
        // "tunnel-unreachable".
        assertEquals("tunnel-unreachable", l4FailureReason(unreachable.status, unreachable.body))
        // No transport: the call times out without having been written.
        try {
            invoker(null, timeoutMs = 200L).invoke("video.detail", "{}", null, null, idempotent = true)
            fail("expected a timeout")
        } catch (e: RdicTimeoutException) {
            // written is false because no worker ever took the request.
            assertFalse(e.written)
        }
    }
}
