/*
 * Holds the two negotiate timeouts in volatile fields that only applyRemote writes. Each call sets
 * both fields, so a key missing from a later config returns to its default rather than keeping the
 * earlier remote value.
 */
package com.yy.myuko.api.secure.encryption

/**
 * 协商超时：RDIC 通道等待时长与直连协商超时，NegotiateClient 每次协商时读取当前值。
 *
 * [applyRemote] 用远端配置覆盖：`negotiate.rdic_wait_ms`（500..10000）、`negotiate.direct_timeout_ms`
 * （1000..30000）；配置为 null、缺键或不是数字时回到默认值。
 */
class NegotiateTimings {
    @Volatile
    var rdicWaitMs: Long = DEFAULT_RDIC_WAIT_MS
        private set

    @Volatile
    var directTimeoutMs: Long = DEFAULT_DIRECT_TIMEOUT_MS
        private set

    fun applyRemote(configs: Map<String, String>?) {
        // The value is trimmed, parsed, then clamped: " 20000 " becomes 10,000 and "200" becomes
        // 500.
        rdicWaitMs = configs?.get(KEY_RDIC_WAIT)?.trim()?.toLongOrNull()?.coerceIn(500L, 10_000L)
            ?: DEFAULT_RDIC_WAIT_MS
        directTimeoutMs = configs?.get(KEY_DIRECT_TIMEOUT)?.trim()?.toLongOrNull()?.coerceIn(1_000L, 30_000L)
            ?: DEFAULT_DIRECT_TIMEOUT_MS
    }

    private companion object {
        const val KEY_RDIC_WAIT = "negotiate.rdic_wait_ms"
        const val KEY_DIRECT_TIMEOUT = "negotiate.direct_timeout_ms"
        const val DEFAULT_RDIC_WAIT_MS = 3_000L
        const val DEFAULT_DIRECT_TIMEOUT_MS = 10_000L
    }
}
