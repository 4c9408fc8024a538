package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.addressing.model.Endpoint
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.takeFrom
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

private val addressingLogger = logger("AddressingPlugin")

/** Gateway statuses: the endpoint answered but cannot serve; the next one is tried. */
private val GATEWAY_STATUSES = setOf(502, 503, 504)

/**
 * Routes each request by addressing: the request's host is the group key; when the registry has
 * endpoints for it, the request goes to them in order (the first that answers wins), each attempt
 * bounded by [AddressingPluginConfig.resolveTimeoutMs], for up to
 * [AddressingPluginConfig.maxAttempts] rounds. Failed attempts are reported to the registry. A round
 * in which every endpoint failed asks the registry to resolve again, at most once per
 * [AddressingPluginConfig.reviveMinInterval] and only while online. With racing on, a request of
 * one of [AddressingPluginConfig.raceMethods] starts the next endpoint after
 * [AddressingPluginConfig.raceStagger] while the earlier ones still run, up to
 * [AddressingPluginConfig.raceMaxConcurrent] at once. A group without endpoints goes out as it is.
 */
val AddressingPlugin = createClientPlugin("AddressingPlugin", ::AddressingPluginConfig) {
    val config = pluginConfig
    val registryOf: () -> AddressingRegistry = config.registryProvider ?: { config.registry }
    var lastRevive: TimeSource.Monotonic.ValueTimeMark? = null
    val reviveLock = Mutex()

    fun reviveIfDue(registry: AddressingRegistry, groupKey: String) {
        if (!reviveLock.tryLock()) return
        try {
            val last = lastRevive
            if (last != null && last.elapsedNow() < config.reviveMinInterval) return
            if (!runCatching { config.isOnline() }.getOrDefault(true)) return
            lastRevive = TimeSource.Monotonic.markNow()
        } finally {
            reviveLock.unlock()
        }
        addressingLogger.i { "addressing_revive group=$groupKey" }
        runCatching { registry.forceResolve() }
    }

    on(Send) { request ->
        val groupKey = request.url.host
        val registry = runCatching { registryOf() }.getOrNull() ?: return@on proceed(request)
        val endpoints = runCatching { registry.endpoints(groupKey) }.getOrDefault(emptyList())
        if (endpoints.isEmpty()) return@on proceed(request)

        // One attempt on [endpoint]: its outcome, reported to the registry when it failed.
        suspend fun attempt(endpoint: Endpoint): SendOutcome<HttpClientCall> {
            val outcome = try {
                val call = if (config.resolveTimeoutMs > 0) {
                    withTimeout(config.resolveTimeoutMs) { proceed(routed(request, endpoint)) }
                } else {
                    proceed(routed(request, endpoint))
                }
                SendOutcome.Response(call, call.response.status.value)
            } catch (e: CancellationException) {
                // A timeout of this attempt is a failed endpoint; any other cancellation ends the request.
                if (e !is kotlinx.coroutines.TimeoutCancellationException) throw e
                SendOutcome.NetworkError(e)
            } catch (e: Throwable) {
                SendOutcome.NetworkError(e)
            }
            when (outcome) {
                is SendOutcome.Response -> if (outcome.statusCode in GATEWAY_STATUSES) {
                    runCatching { registry.reportFailure(groupKey, endpoint, gatewayFailureOf(outcome.statusCode)) }
                }
                is SendOutcome.NetworkError -> runCatching {
                    registry.reportFailure(groupKey, endpoint, endpointFailureOf(outcome.cause))
                }
                else -> Unit
            }
            return outcome
        }

        val race = config.raceEnabled && request.method in config.raceMethods &&
            config.raceMaxConcurrent > 1 && endpoints.size > 1
        var lastOutcome: SendOutcome<HttpClientCall>? = null
        repeat(config.maxAttempts) { round ->
            val current = if (round == 0) endpoints else runCatching { registry.endpoints(groupKey) }.getOrDefault(endpoints).ifEmpty { endpoints }
            val outcome = if (race) raceRound(current, config, ::attempt) else sequentialRound(current, ::attempt)
            if (outcome is SendOutcome.Response && outcome.statusCode !in GATEWAY_STATUSES) return@on outcome.call
            lastOutcome = outcome
            addressingLogger.w { "addressing_round_failed group=$groupKey round=${round + 1} endpoints=${current.size}" }
            reviveIfDue(registry, groupKey)
        }
        when (val last = lastOutcome) {
            is SendOutcome.Response -> last.call
            is SendOutcome.NetworkError -> throw last.cause
            else -> proceed(request)
        }
    }
}

/** A copy of [request] aimed at [endpoint]: its scheme, address and port; the group's host stays the Host. */
private fun routed(request: HttpRequestBuilder, endpoint: Endpoint): HttpRequestBuilder {
    val copy = HttpRequestBuilder().takeFrom(request)
    val groupHost = request.url.host
    val target = endpoint.ip ?: endpoint.host ?: groupHost
    copy.url.protocol = URLProtocol.createOrDefault(endpoint.protocol)
    copy.url.host = target
    copy.url.port = endpoint.port
    if (target != groupHost && endpoint.ip != null) {
        copy.headers[HttpHeaders.Host] = groupHost
    }
    return copy
}

/** Tries [endpoints] one after another; the first answer ends the round. */
private suspend fun sequentialRound(
    endpoints: List<Endpoint>,
    attempt: suspend (Endpoint) -> SendOutcome<HttpClientCall>,
): SendOutcome<HttpClientCall> {
    var last: SendOutcome<HttpClientCall>? = null
    for (endpoint in endpoints) {
        val outcome = attempt(endpoint)
        if (outcome is SendOutcome.Response && outcome.statusCode !in GATEWAY_STATUSES) return outcome
        last = outcome
    }
    return last ?: SendOutcome.BudgetExhausted(IllegalStateException("no endpoint"))
}

/**
 * Races [endpoints]: the next one starts after the stagger (or at once when one fails), with at
 * most [AddressingPluginConfig.raceMaxConcurrent] running; the first answer wins and the others are
 * cancelled.
 */
private suspend fun raceRound(
    endpoints: List<Endpoint>,
    config: AddressingPluginConfig,
    attempt: suspend (Endpoint) -> SendOutcome<HttpClientCall>,
): SendOutcome<HttpClientCall> = coroutineScope {
    val finished = Channel<SendOutcome<HttpClientCall>>(Channel.UNLIMITED)
    val jobs = mutableListOf<Job>()
    var next = 0
    var running = 0
    var last: SendOutcome<HttpClientCall>? = null
    fun startNext() {
        val endpoint = endpoints[next++]
        running++
        jobs += launch { finished.send(attempt(endpoint)) }
    }
    startNext()
    while (running > 0) {
        val canStart = next < endpoints.size && running < config.raceMaxConcurrent
        val outcome = if (canStart) {
            // null: the stagger ran out before any attempt finished, so the next one starts.
            withTimeoutOrNull(config.raceStagger) { finished.receive() }
        } else {
            finished.receive()
        }
        if (outcome == null) {
            startNext()
            continue
        }
        running--
        if (outcome is SendOutcome.Response && outcome.statusCode !in GATEWAY_STATUSES) {
            jobs.forEach { it.cancel() }
            jobs.forEach { it.join() }
            while (true) {
                val other = finished.tryReceive().getOrNull() ?: break
                if (other is SendOutcome.Response) other.call.response.cancel()
            }
            return@coroutineScope outcome
        }
        last = outcome
        if (next < endpoints.size) startNext()
    }
    last ?: SendOutcome.BudgetExhausted(IllegalStateException("no endpoint"))
}
