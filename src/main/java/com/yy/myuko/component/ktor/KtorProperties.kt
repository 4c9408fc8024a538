package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinPropInstance

import kotlinx.serialization.Serializable

/**
 * ktor.client.* 的配置结构：只放默认值，每节按 preKey 从启动属性解码。
 */
class KtorProperties {
    /** Timeouts in milliseconds. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.timeout")
    data class Timeout(
        val connect: Long = 15_000L,
        val request: Long = 30_000L,
        val socket: Long = 30_000L,
    )

    /** HTTP logging of the client, off unless enabled. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.logging")
    data class Logging(
        val enabled: Boolean = false,
    )

    /** The base url every relative request resolves against. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.request")
    data class RequestConfig(
        val url: String = "",
    )

    /** Retries after a failure; 0 attempts installs no retry. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.retry")
    data class RetryConfig(
        val attempts: Int = 0,
        val delayMillis: Long = 1_000L,
        val onConnectTimeout: Boolean = false,
        val idempotentByDefault: Boolean = false,
    )

    /** Settings of [HostCircuitBreaker]. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.circuitBreaker")
    data class CircuitBreakerConfig(
        val enabled: Boolean = true,
        val failureThreshold: Int = 5,
        val windowMillis: Long = 30_000L,
        val cooldownMillis: Long = 30_000L,
    )

    /** Content negotiation; json holds the Json settings. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.contentNegotiation")
    data class ContentNegotiationConfig(
        val json: JsonConfig = JsonConfig(),
    )

    /** Settings of the client's Json. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.contentNegotiation.json")
    data class JsonConfig(
        val coerceInputValues: Boolean = false,
        val encodeDefaults: Boolean = false,
        val ignoreUnknownKeys: Boolean = true,
        val explicitNulls: Boolean = false,
    )

    /** Web socket settings; the client installs no web socket support. */
    @Serializable
    @KoinPropInstance(preKey = "ktor.client.webSocket")
    class WebSocketConfig
}
