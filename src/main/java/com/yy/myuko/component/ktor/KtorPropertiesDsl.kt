/*
 * Provides the entry point that opens a KtorPropertiesScope over the given KoinProperties under
 * the key prefix "ktor", and holds lazily created default instances of each KtorProperties
 * section.
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.component.koin.KoinProperties

// 各配置项的默认值（延迟创建）
private val _timeoutDefaults by lazy { KtorProperties.Timeout() }
private val _loggingDefaults by lazy { KtorProperties.Logging() }
private val _requestConfigDefaults by lazy { KtorProperties.RequestConfig() }
private val _retryConfigDefaults by lazy { KtorProperties.RetryConfig() }
private val _circuitBreakerConfigDefaults by lazy { KtorProperties.CircuitBreakerConfig() }
private val _contentNegotiationConfigDefaults by lazy { KtorProperties.ContentNegotiationConfig() }
private val _jsonConfigDefaults by lazy { KtorProperties.JsonConfig() }
private val _webSocketConfigDefaults by lazy { KtorProperties.WebSocketConfig() }

/**
 * 顶层入口。
 */
fun KoinProperties.ktor(block: KtorPropertiesScope.() -> Unit) {
    // Nested scopes extend this prefix with dot-separated segments, so client() works under
    // "ktor.client".
    KtorPropertiesScope(this, "ktor").block()
}
