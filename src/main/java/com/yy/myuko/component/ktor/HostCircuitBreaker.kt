/*
 * Guards outgoing Ktor requests per host by counting failures and short-circuiting requests while
 * a host is cooling down. The onRequest hook stamps each request with its host and semantic op,
 * and the Send hook reads them back. In Send, a non-critical request to a host still in cooldown
 * is rejected before it is sent; otherwise the request proceeds. A status of 500 or above, and the
 * timeouts accepted by countsAsBreakerFailure, count as failures. Any lower status clears the
 * host's record. One synchronized HostCircuitBreakerState is built per plugin install and shared
 * by every request through that client.
 */
package com.yy.myuko.component.ktor

import com.yy.myuko.core.platform.logger
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.util.AttributeKey
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/** Ktor 请求上的语义 op。 */
val HttpRequestOpKey: AttributeKey<String> = AttributeKey("MyukoHttpRequestOp")

/** 熔断器放行的关键 op 白名单。 */
val CIRCUIT_BREAKER_CRITICAL_OPS: Set<String> = setOf(
    "auth.login",
    "auth.refreshToken",
    "auth.exchangeLegacyToken",
    "auth.legacyExchange",
    "card.redeem",
    "coin.exchange",
)

private val BreakerHostKey = AttributeKey<String>("HostCircuitBreaker.Host")
private val BreakerOpKey = AttributeKey<String>("HostCircuitBreaker.Op")
private val circuitBreakerLog by lazy { logger("HostCircuitBreaker") }

/**
 * Host 输出侧熔断:
 * - 同一 host 的真可达性失败(读超时/5xx) 由熔断状态计数,处于 cooldown 时直接抛 [CircuitOpenException]
 * - 关键 op 白名单放行,不冻结
 */
val HostCircuitBreaker: ClientPlugin<HostCircuitBreakerConfig> =
    createClientPlugin("HostCircuitBreaker", ::HostCircuitBreakerConfig) {
        val cfg = pluginConfig
        val state = HostCircuitBreakerState(cfg)

        onRequest { request, _ ->
            val op = request.attributes.getOrNull(HttpRequestOpKey)
                ?: request.headers["X-ZQ-Semantic-Op"]
            // A blank op is not stored, so Send falls back to the request attribute or the header.
            if (!op.isNullOrBlank()) {
                request.attributes.put(BreakerOpKey, op)
            }
            // Only the first recorded host is kept if the attribute is already present.
            if (!request.attributes.contains(BreakerHostKey)) {
                request.attributes.put(BreakerHostKey, request.url.host)
            }
        }

        on(Send) { request ->
            val host = request.attributes.getOrNull(BreakerHostKey) ?: request.url.host
            val op = request.attributes.getOrNull(BreakerOpKey)
                ?: request.attributes.getOrNull(HttpRequestOpKey)
                ?: request.headers["X-ZQ-Semantic-Op"]
            // A null op, or one absent from cfg.criticalOps, is treated as non-critical.
            val isCritical = op != null && cfg.criticalOps.contains(op)

            val remaining = state.remainingCooldownMs(host)
            // Critical ops pass during cooldown, and their outcomes still reach onFailure or
            // onSuccess.
            if (remaining > 0 && !isCritical) {
                throw CircuitOpenException(host, remaining)
            }

            val call = try {
                proceed(request)
            } catch (t: Throwable) {
                // The throwable is rethrown unchanged either way; only counted kinds advance the
                // streak.
                if (countsAsBreakerFailure(t)) {
                    val tripped = state.onFailure(host)
                    if (tripped) {
                        circuitBreakerLog.w {
                            "circuit_open host=$host cause=${t::class.simpleName} cooldown_ms=${cfg.cooldownMillis}"
                        }
                    }
                }
                throw t
            }

            val status = call.response.status.value
            // For example, 503 counts as a failure, while 404 or 200 goes to onSuccess and erases
            // the host's streak.
            if (status >= 500) {
                val tripped = state.onFailure(host)
                if (tripped) {
                    circuitBreakerLog.w {
                        "circuit_open host=$host status=$status cooldown_ms=${cfg.cooldownMillis}"
                    }
                }
            } else {
                state.onSuccess(host)
            }
            call
        }
    }

/** 只把"真可达性失败"算进熔断锁，避免 OFFLINE / 主动取消 / ConnectTimeout / 永久 4xx 熔断。 */
private fun countsAsBreakerFailure(t: Throwable): Boolean {
    if (t is CircuitOpenException) return false
    if (t is OfflineRequestException) return false
    val unwrapped = t.unwrapCancellationException()
    if (unwrapped is ConnectTimeoutException) return false
    // This is checked before the CancellationException test, so a request timeout counts even if
    // it is also a cancellation.
    if (unwrapped is HttpRequestTimeoutException) return true
    if (unwrapped is CancellationException) return false
    // Comparing the simple name also catches other classes named SocketTimeoutException.
    // Connect-phase messages are excluded, so "Read timed out" counts and "connect timed out" does
    // not.
    if (unwrapped is SocketTimeoutException ||
        unwrapped::class.simpleName == "SocketTimeoutException"
    ) {
        val message = unwrapped.message.orEmpty().lowercase()
        return !message.contains("connect timed out") &&
            !message.contains("failed to connect")
    }
    return false
}

/**
 * Per-host failure streaks: failureThreshold failures within windowMillis of the streak's first
 * open the host for cooldownMillis; a success clears the host.
 */
private class HostCircuitBreakerState(private val cfg: HostCircuitBreakerConfig) {
    private class Host(var streak: Int = 0, var streakStartMs: Long = 0L, var openUntilMs: Long = 0L)

    private val hosts = HashMap<String, Host>()

    @Synchronized
    fun remainingCooldownMs(host: String): Long {
        val state = hosts[host] ?: return 0L
        /**
         * After expiry this returns 0, but the entry stays until a success removes it.
         */
        return (state.openUntilMs - cfg.nowMs()).coerceAtLeast(0L)
    }

    /** Returns true when this failure opens the host. */
    @Synchronized
    fun onFailure(host: String): Boolean {
        val state = hosts.getOrPut(host) { Host() }
        val now = cfg.nowMs()
        // Failures during cooldown, such as from critical ops, neither extend the cooldown nor
        // build a new streak.
        if (state.openUntilMs > now) return false
        // With threshold 3 and window 10000, failures at 0, 4000 and 9000 trip at 9000. A third
        // failure at 12000 instead restarts the streak at 1.
        if (state.streak == 0 || now - state.streakStartMs > cfg.windowMillis) {
            state.streak = 1
            state.streakStartMs = now
        } else {
            state.streak++
        }
        if (state.streak < cfg.failureThreshold) return false
        // The streak is reset so that tripping again after cooldown needs a full new streak.
        state.streak = 0
        state.openUntilMs = now + cfg.cooldownMillis
        return true
    }

    @Synchronized
    fun onSuccess(host: String) {
        // Removing the whole entry also clears openUntilMs, so a critical op's success ends an
        // active cooldown.
        hosts.remove(host)
    }
}
