/*
 * Starts a CIO server on a free local port whose /gate route answers ok only when the challenge
 * token header is present. It pairs this with a PlatformHttpClient in which HttpCallValidator
 * turns a challenge body into ApiException.ChallengeRequired. GlobalInterceptorPlugin then hands
 * that exception to the handlers, which are called in list order. A Retry handler's block edits
 * the request before it is sent again. A SilentApi context naming All keeps every handler from
 * running and lets the exception reach the caller.
 */
package com.yy.myuko.api.interceptor

import com.yy.myuko.api.response.ApiException
import com.yy.myuko.component.ktor.PlatformHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpCallValidator
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class GlobalInterceptorPluginTest {
    /**
     * Set by each client() call; tearDown stops the most recently started server.
     */
    private var server: EmbeddedServer<*, *>? = null
    /**
     * Records the scope of each handler that ran, in call order.
     */
    private val handled = mutableListOf<SilentScope>()

    @After
    fun tearDown() {
        server?.stop(0, 0)
    }

    /** Answers "ok" only to requests carrying the token header. */
    private fun client(vararg handlers: ApiExceptionHandler): HttpClient {
        // Port 0 lets the system pick a free port, which resolvedConnectors reads back below.
        val started = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/gate") {
                    call.respondText(if (call.request.headers["X-Challenge-Token"] == "t") "ok" else "challenge")
                }
            }
        }.start(wait = false)
        server = started
        // resolvedConnectors is a suspend call, so it runs in runBlocking; the first connector is
        // the only one configured.
        val port = runBlocking { started.engine.resolvedConnectors().first().port }
        return PlatformHttpClient {
            // The provider returns the handlers in the order they were given, and that order shows
            // up in handled.
            install(GlobalInterceptorPlugin) { handlerProvider = { handlers.toList() } }
            install(HttpCallValidator) {
                // Any response whose body is challenge becomes ChallengeRequired with challengeId
                // c1, and that exception is what the handlers and the caller receive.
                validateResponse { response ->
                    if (response.bodyAsText() == "challenge") throw ApiException.ChallengeRequired("verify", "c1", "slider")
                }
            }
            // Relative paths such as /gate resolve against the server that was just started.
            defaultRequest { url("http://127.0.0.1:$port") }
        }
    }

    /**
     * Each handler records its scope when called and then returns its fixed result.
     */
    private fun handler(scope: SilentScope, result: HandleResult) = object : ApiExceptionHandler {
        override val scope = scope
        override suspend fun handle(e: ApiException): HandleResult {
            handled += scope
            return result
        }
    }

    @Test
    fun retryFromAHandlerResendsTheModifiedRequest() = runBlocking {
        // Login is asked first and skips; Challenge then retries with the token set, so the resent
        // request gets ok.
        val http = client(
            handler(SilentScope.Login, HandleResult.Skip),
            handler(SilentScope.Challenge, HandleResult.Retry { it.headers.set("X-Challenge-Token", "t") }),
        )

        assertEquals("ok", http.get("/gate").bodyAsText())
        assertEquals(listOf(SilentScope.Login, SilentScope.Challenge), handled)
    }

    @Test
    fun silencedScopesAreSkippedAndTheFailurePropagates() = runBlocking {
        val http = client(handler(SilentScope.Challenge, HandleResult.Retry()))

        try {
            // SilentApi with All in the coroutine context silences every scope, Challenge
            // included.
            withContext(SilentApi(setOf(SilentScope.All))) { http.get("/gate") }
            fail("a silenced challenge must reach the caller")
        } catch (e: ApiException.ChallengeRequired) {
            assertEquals("c1", e.challengeId)
        }
        // No handler ran at all, not even the single Challenge handler.
        assertEquals(emptyList<SilentScope>(), handled)
    }
}
