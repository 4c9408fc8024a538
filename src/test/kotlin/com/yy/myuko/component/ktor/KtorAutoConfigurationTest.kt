/*
 * Boots Koin with KtorAutoConfiguration and string properties, takes the HttpClient it provides,
 * and drives it against a local CIO server on an ephemeral port. The server has three routes: a
 * JSON ping carrying an extra field, an echo of two request headers, and a route that always
 * answers 500 and counts its hits. The tests check base-URL resolution with lenient decoding,
 * which of two client-config functions declared in Koin is applied, and a per-host circuit that
 * opens after a configured number of server errors.
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootDSL
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class KtorAutoConfigurationTest {
    @Serializable
    data class Ping(val n: Int = 0)

    /**
     * Counts requests that actually reached the broken route, so the circuit test can tell
     * client-side rejection from a server call.
     */
    private val failures = AtomicInteger()
    private var server: EmbeddedServer<*, *>? = null

    @After
    fun tearDown() {
        stopKoin()
        // Null when a test never started a server; zero grace and timeout make the stop immediate.
        server?.stop(0, 0)
    }

    private fun startServer(): Int {
        // Port 0 lets the OS pick a free port; the real port is read back from the resolved
        // connectors below.
        val started = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/api/v1/ping") {
                    // "unknown" is not a field of Ping, so the body decodes only if the client's
                    // JSON ignores unknown keys.
                    call.respondText("""{"code":0,"msg":"ok","data":{"n":7,"unknown":true}}""", ContentType.Application.Json)
                }
                get("/api/v1/echo") {
                    // Missing headers become "-", and joinToString's default separator is ", ". So
                    // "1, -" means X-Plugin was sent and X-Other was not.
                    call.respondText(listOf("X-Plugin", "X-Other").joinToString { call.request.headers[it] ?: "-" })
                }
                get("/api/v1/broken") {
                    failures.incrementAndGet()
                    call.respondText("down", status = HttpStatusCode.InternalServerError)
                }
            }
        }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    /**
     * Boots a fresh Koin with the given string properties, extra modules and
     * KtorAutoConfiguration, then returns the HttpClient bean it resolves.
     */
    private fun client(properties: Map<String, String>, vararg modules: Module): HttpClient {
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.properties(properties)
        dsl.modules(*modules)
        dsl.autoConfigurations(KtorAutoConfiguration)
        return boot.run(dsl.appDeclaration).koin.get()
    }

    @Test
    fun clientResolvesRequestsAgainstTheConfiguredUrlAndDecodesLeniently() = runBlocking {
        val port = startServer()
        // Requests below use relative paths, which resolve against this URL.
        val http = client(mapOf("ktor.client.request.url" to "http://127.0.0.1:$port"))

        val response: ApiResponse<Ping> = http.get("/api/v1/ping").body()

        assertEquals(0, response.code)
        assertEquals(7, response.data?.n)
    }

    @Test
    fun onlyConfigurationsRegisteredAsPluginsAreAppliedToTheClient() = runBlocking {
        val port = startServer()
        val http = client(
            mapOf("ktor.client.request.url" to "http://127.0.0.1:$port"),
            module {
                // Declared as a factory of the receiver-lambda type under "ProbePlugin". This is
                // the one whose header reaches the server.
                factory<HttpClientConfig<*>.() -> Unit>(named("ProbePlugin")) { { defaultRequest { header("X-Plugin", "1") } } }
                // Declared as a single of the plain function type under "probeTrace". Its header
                // does not reach the server.
                single<(HttpClientConfig<*>) -> Unit>(named("probeTrace")) { { it.defaultRequest { header("X-Other", "1") } } }
            },
        )

        assertEquals("1, -", http.get("/api/v1/echo").bodyAsText())
    }

    @Test
    fun hostCircuitOpensAfterTheThresholdOfServerErrors() = runBlocking {
        val port = startServer()
        val http = client(
            mapOf(
                "ktor.client.request.url" to "http://127.0.0.1:$port",
                "ktor.client.circuitBreaker.failureThreshold" to "2",
            ),
        )

        // The first two calls reach the server and return 500; with threshold 2 they are enough to
        // open the circuit for the host.
        repeat(2) { assertEquals(500, http.get("/api/v1/broken").status.value) }
        try {
            http.get("/api/v1/broken")
            fail("the open circuit should reject the third call")
        } catch (e: CircuitOpenException) {
            assertEquals("127.0.0.1", e.host)
            assertTrue(e.remainingMs > 0)
        }
        // The server saw only two hits, so the third call was refused before leaving the client.
        assertEquals(2, failures.get())
    }
}
