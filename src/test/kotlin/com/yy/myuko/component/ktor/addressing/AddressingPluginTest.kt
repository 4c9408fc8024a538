package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.model.Endpoint
import com.yy.myuko.feature.addressing.model.EndpointFailureKind
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO as ClientCIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

class AddressingPluginTest {
    /**
     * Only "svc.test" has endpoints; any other group key gets an empty list.
     */
    private class Registry(private val endpoints: List<Endpoint>) : AddressingRegistry {
        val failures = mutableListOf<Pair<Endpoint, EndpointFailure>>()
        var resolves = 0

        override fun endpoints(groupKey: String) = if (groupKey == "svc.test") endpoints else emptyList()

        override fun reportFailure(groupKey: String, endpoint: Endpoint, failure: EndpointFailure) {
            failures += endpoint to failure
        }

        override fun forceResolve() {
            resolves++
        }
    }

    private fun endpoint(port: Int) = Endpoint("http", null, "127.0.0.1", port, 0, 0)

    /**
     * Each call builds and closes its own client, with two attempts allowed and racing off unless
     * asked.
     */
    private fun get(registry: Registry, race: Boolean = false, path: String = "/ping"): String = runBlocking {
        HttpClient(ClientCIO) {
            install(AddressingPlugin) {
                registryProvider = { registry }
                maxAttempts = 2
                raceEnabled = race
            }
        }.use { it.get("http://svc.test$path").bodyAsText() }
    }

    @Test
    fun `a refused endpoint is reported and the next one answers`() {
        val registry = Registry(listOf(endpoint(deadPort), endpoint(port)))
        assertEquals("pong", get(registry))
        // Only the dead endpoint is reported, as a Connection failure. No re-resolve happens
        // because the second endpoint answered.
        assertEquals(listOf(deadPort), registry.failures.map { it.first.port })
        assertEquals(EndpointFailureKind.Connection, registry.failures.single().second.kind)
        assertEquals(0, registry.resolves)
    }

    @Test
    fun `a race takes the endpoint that answers`() {
        val registry = Registry(listOf(endpoint(deadPort), endpoint(port)))
        assertEquals("pong", get(registry, race = true))
    }

    @Test
    fun `an endpoint reached by its address gets the group host as Host`() {
        assertEquals("svc.test", get(Registry(listOf(endpoint(port))), path = "/host"))
    }

    /**
     * The expected exception still lets the finally block check the registry after the request has
     * failed.
     */
    @Test(expected = Exception::class)
    fun `when every endpoint fails each round the registry resolves again and the request fails`() {
        val registry = Registry(listOf(endpoint(deadPort)))
        try {
            get(registry)
        } finally {
            // With one dead endpoint and two attempts, each attempt adds one failure report.
            assertEquals(2, registry.failures.size)
            // The second round is within the revive interval of the first.
            assertEquals(1, registry.resolves)
        }
    }

    companion object {
        private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/ping") { call.respondText("pong") }
                get("/host") { call.respondText(call.request.headers["Host"].orEmpty()) }
            }
        }
        private var port = 0
        /**
         * Binding port 0 and closing the socket leaves a free port with no listener, so
         * connections to it are expected to be refused.
         */
        private val deadPort = ServerSocket(0).use { it.localPort }

        @BeforeClass
        @JvmStatic
        fun start() {
            server.start(wait = false)
            // The real port is known only after start, since the server was created with port 0.
            port = runBlocking { server.engine.resolvedConnectors().first().port }
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.stop(0, 0)
        }
    }
}
