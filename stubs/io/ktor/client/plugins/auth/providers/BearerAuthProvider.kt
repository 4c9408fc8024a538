// Stand-in for Ktor's bearer provider (io.ktor:ktor-client-auth is not served): loads tokens once,
// sends "Authorization: Bearer <access>", and on refresh asks refreshTokens for new ones.
package io.ktor.client.plugins.auth.providers

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.AuthProvider
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BearerTokens(val accessToken: String, val refreshToken: String?)

class RefreshTokensParams(
    val client: HttpClient,
    val response: HttpResponse,
    val oldTokens: BearerTokens?,
) {
    /** Keeps the Auth plugin off a token refresh request. */
    fun markAsRefreshTokenRequest(request: HttpRequestBuilder) {
        request.attributes.put(AuthCircuitBreaker, Unit)
    }
}

class BearerAuthProvider(
    private val refreshTokens: suspend RefreshTokensParams.() -> BearerTokens?,
    private val loadTokens: suspend () -> BearerTokens?,
    private val sendWithoutRequestCallback: (HttpRequestBuilder) -> Boolean = { true },
    private val realm: String?,
) : AuthProvider {
    private val mutex = Mutex()
    private var cached: BearerTokens? = null
    private var loaded = false

    private suspend fun tokens(): BearerTokens? = mutex.withLock {
        if (!loaded) {
            cached = loadTokens()
            loaded = true
        }
        cached
    }

    override fun sendWithoutRequest(request: HttpRequestBuilder): Boolean = sendWithoutRequestCallback(request)

    override suspend fun addRequestHeaders(request: HttpRequestBuilder) {
        val token = tokens() ?: return
        request.headers.remove(HttpHeaders.Authorization)
        request.headers.append(HttpHeaders.Authorization, "Bearer ${token.accessToken}")
    }

    override suspend fun refreshToken(response: HttpResponse): Boolean {
        val old = tokens()
        val fresh = RefreshTokensParams(response.call.client, response, old).refreshTokens()
        mutex.withLock {
            cached = fresh
            loaded = fresh != null
        }
        return fresh != null
    }

    /** Drops the cached tokens; the next request loads them again. */
    fun clearToken() {
        cached = null
        loaded = false
    }
}
