/*
 * Declares the Ktor component. Six property sections are decoded once when the auto configuration
 * runs. One module then declares the qualified Json and, only when Koin holds no HttpClient yet, a
 * default client. That client resolves its dependencies lazily on first creation. It installs the
 * built-in plugins, then applies the declarations and the plugin functions last. The
 * KoinInternalApi opt-in covers the read of instanceRegistry.
 */
@file:OptIn(KoinInternalApi::class)

package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.KoinBootQualifiers
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.missInstances
import com.yy.myuko.component.koin.configuration.propertyInstance
import com.yy.myuko.core.system.network.NetworkReachability
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier._q

/**
 * Ktor 客户端组件。
 *
 * provides：
 * - [Json]（qualifier = [ktorJsonQualifier]）：按 ktor.client.contentNegotiation.json.* 配置。
 * - [HttpClient]：宿主未自定义时创建；按 ktor.client.* 装超时、重试、熔断、离线拦截（宿主登记了 NetworkReachability 时）、日志与
 *   request.url 基地址，再按优先级应用每个 [PrioritizedHttpClientConfigDeclaration]，最后应用
 *   其它组件以 "…Plugin" qualifier 登记的每个 `HttpClientConfig<*>.() -> Unit` 插件配置。
 */
val KtorAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("Ktor") {
    // Each section falls back to its data-class defaults when its keys are absent or fail to
    // decode. For example, a single property ktor.client.timeout.connect holding 5000 decodes to
    // Timeout(5000, 30000, 30000).
    val timeout = propertyInstance<KtorProperties.Timeout>() ?: KtorProperties.Timeout()
    val logging = propertyInstance<KtorProperties.Logging>() ?: KtorProperties.Logging()
    val request = propertyInstance<KtorProperties.RequestConfig>() ?: KtorProperties.RequestConfig()
    val retry = propertyInstance<KtorProperties.RetryConfig>() ?: KtorProperties.RetryConfig()
    val breaker = propertyInstance<KtorProperties.CircuitBreakerConfig>() ?: KtorProperties.CircuitBreakerConfig()
    val jsonConfig = propertyInstance<KtorProperties.JsonConfig>() ?: KtorProperties.JsonConfig()

    module {
        // This is declared unconditionally, so other clients such as the hotplug one can use it
        // even when the host supplies its own HttpClient.
        single<Json>(KoinBootQualifiers.ktorJsonQualifier) {
            Json {
                ignoreUnknownKeys = jsonConfig.ignoreUnknownKeys
                coerceInputValues = jsonConfig.coerceInputValues
                encodeDefaults = jsonConfig.encodeDefaults
                explicitNulls = jsonConfig.explicitNulls
            }
        }
        // This is checked at configuration time, after the app's modules are loaded. A host
        // HttpClient suppresses this whole default client, including its plugins.
        if (missInstances(TypeQualifier(HttpClient::class))) {
            single<HttpClient> {
                val json = get<Json>(KoinBootQualifiers.ktorJsonQualifier)
                // This is optional. Without it, OfflineRequestGuard keeps its own isOnline.
                val reachability = getOrNull<NetworkReachability>()
                // Sorting follows the enum's declaration order, so Routing comes before Standard.
                // sortedBy is stable, which keeps the getAll order within one priority.
                val declarations = getAll<PrioritizedHttpClientConfigDeclaration>().sortedBy { it.priority }
                // Plugin configurations are the HttpClientConfig functions registered under a
                // "...Plugin" qualifier (KoinBootQualifiers.apiAuthPlugin ...); other qualified
                // functions of that type are for the clients that ask for them by name.
                val plugins = getKoin().instanceRegistry.instances.values
                    .map { it.beanDefinition }
                    .filter { it.primaryType == Function1::class && it.qualifier?.value?.endsWith("Plugin") == true }
                    .mapNotNull { it.qualifier }
                    .distinct()
                    .sortedBy { it.value }
                    .map { get<HttpClientConfig<*>.() -> Unit>(it) }
                PlatformHttpClient {
                    install(BackgroundCancellation)
                    install(OfflineRequestGuard) {
                        // A method reference is used, so each check asks reachability afresh.
                        if (reachability != null) isOnline = reachability::isOnline
                    }
                    // enabled=false installs no breaker at all; otherwise the values map one to
                    // one onto HostCircuitBreakerConfig.
                    if (breaker.enabled) {
                        install(HostCircuitBreaker) {
                            failureThreshold = breaker.failureThreshold
                            windowMillis = breaker.windowMillis
                            cooldownMillis = breaker.cooldownMillis
                        }
                    }
                    install(HttpTimeout) {
                        connectTimeoutMillis = timeout.connect
                        requestTimeoutMillis = timeout.request
                        socketTimeoutMillis = timeout.socket
                    }
                    // attempts counts the retries after the first send, so attempts=2 allows up to
                    // three sends. Zero or a negative value installs no retry.
                    if (retry.attempts > 0) {
                        install(HttpRequestRetry) {
                            maxRetries = retry.attempts
                            retryOnExceptionReplayable(retry.onConnectTimeout, retry.idempotentByDefault)
                            // A response is retried when its status is 500 or above, or when
                            // retryAfterMillis finds a value. In either case isIdempotentRequest
                            // must also accept the request.
                            retryIf { request, response ->
                                (response.status.value >= 500 || response.retryAfterMillis() != null) &&
                                    request.isIdempotentRequest(retry.idempotentByDefault)
                            }
                            // The built-in Retry-After handling is off because this block applies
                            // it. A response's retryAfterMillis is used first. When there is no
                            // response (after an exception) or no value, retryBackoffDelayMs
                            // derives the delay from the attempt and delayMillis.
                            delayMillis(respectRetryAfterHeader = false) { attempt ->
                                response?.retryAfterMillis() ?: retryBackoffDelayMs(attempt, retry.delayMillis)
                            }
                        }
                    }
                    install(ContentNegotiation) { json(json) }
                    if (request.url.isNotBlank()) {
                        defaultRequest { url(request.url) }
                    }
                    // HEADERS logs request and response lines and headers without bodies.
                    // sanitizeSensitiveHeaders masks the headers Ktor treats as sensitive.
                    if (logging.enabled) {
                        install(Logging) {
                            logger = KermitKtorLoggerAdapter()
                            level = LogLevel.HEADERS
                            sanitizeSensitiveHeaders()
                        }
                    }
                    // Declarations run after every built-in plugin and receive this same config
                    // builder, so they see those settings.
                    declarations.forEach { it.applyTo(this) }
                    // Plugin functions run last, ordered by qualifier value, so "APlugin" runs
                    // before "BPlugin".
                    plugins.forEach { it() }
                }
            }
        }
    }
}

/** Qualifier of the client's [Json]: `"KtorJson"`. */
val KoinBootQualifiers.ktorJsonQualifier: StringQualifier
    get() = _q("KtorJson")
