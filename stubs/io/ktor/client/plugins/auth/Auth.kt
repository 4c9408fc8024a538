// Stand-in for Ktor's client Auth plugin (io.ktor:ktor-client-auth is not served): providers add
// their headers to each request; a response the config calls for re-authorization makes the first
// provider refresh its tokens, and the request is sent once more with the new headers.
package io.ktor.client.plugins.auth

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey

interface AuthProvider {
    /** Whether headers are added before the server asks for them. */
    fun sendWithoutRequest(request: HttpRequestBuilder): Boolean = true

    suspend fun addRequestHeaders(request: HttpRequestBuilder)

    /** Returns true when new credentials were obtained. */
    suspend fun refreshToken(response: HttpResponse): Boolean
}

class AuthConfig {
    val providers: MutableList<AuthProvider> = mutableListOf()

    internal var reAuthorize: suspend (HttpResponse) -> Boolean = { it.status == HttpStatusCode.Unauthorized }

    fun reAuthorizeOnResponse(block: suspend (HttpResponse) -> Boolean) {
        reAuthorize = block
    }
}

/** Marks a request already resent after a refresh, and refresh requests themselves. */
internal val AuthCircuitBreaker: AttributeKey<Unit> = AttributeKey("auth-request")

val Auth: ClientPlugin<AuthConfig> = createClientPlugin("Auth", ::AuthConfig) {
    val providers = pluginConfig.providers.toList()
    val reAuthorize = pluginConfig.reAuthorize

    onRequest { request, _ ->
        if (request.attributes.contains(AuthCircuitBreaker)) return@onRequest
        providers.filter { it.sendWithoutRequest(request) }.forEach { it.addRequestHeaders(request) }
    }

    on(Send) { request ->
        val call = proceed(request)
        if (request.attributes.contains(AuthCircuitBreaker) || !reAuthorize(call.response)) return@on call
        val provider = providers.firstOrNull() ?: return@on call
        if (!provider.refreshToken(call.response)) return@on call
        request.attributes.put(AuthCircuitBreaker, Unit)
        provider.addRequestHeaders(request)
        proceed(request)
    }
}

fun HttpClientConfig<*>.Auth(block: AuthConfig.() -> Unit) {
    install(Auth, block)
}
