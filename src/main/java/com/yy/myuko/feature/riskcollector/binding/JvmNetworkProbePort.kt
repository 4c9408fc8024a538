package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.feature.riskcollector.capability.NetworkProbePort
import com.yy.myuko.feature.riskcollector.capability.ProbeMethod
import com.yy.myuko.feature.riskcollector.capability.ProbeOutcome
import com.yy.myuko.feature.riskcollector.capability.ProbeRequest
import com.yy.myuko.feature.riskcollector.capability.plugins.NetworkProbeHostAllowlist
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [NetworkProbePort] 的 JVM 实现：DNS 经系统解析，TCP 建连即断，HTTP 发一次 GET 只取状态码。不在 [allowlist]
 * 中的主机不发起连接，直接记为失败。
 */
class JvmNetworkProbePort(
    private val allowlist: NetworkProbeHostAllowlist = NetworkProbeHostAllowlist.Unrestricted,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : NetworkProbePort {

    override suspend fun probe(request: ProbeRequest): ProbeOutcome {
        if (!allowlist.allows(request.host)) return ProbeOutcome(ok = false, latencyMs = 0, error = "host_not_allowed")
        val startedAt = nowMs()
        val timeoutMs = request.timeoutMs.coerceAtLeast(1)
        val outcome = withTimeoutOrNull(timeoutMs.toLong()) {
            withContext(Dispatchers.IO) {
                runCatching { run(request, timeoutMs, startedAt) }.getOrElse { error ->
                    ProbeOutcome(ok = false, latencyMs = nowMs() - startedAt, error = error::class.simpleName ?: "error")
                }
            }
        }
        return outcome ?: ProbeOutcome(ok = false, latencyMs = nowMs() - startedAt, error = "timeout")
    }

    private fun run(request: ProbeRequest, timeoutMs: Int, startedAt: Long): ProbeOutcome = when (request.method) {
        ProbeMethod.DNS -> {
            val ips = InetAddress.getAllByName(request.host).mapNotNull { it.hostAddress }
            ProbeOutcome(ok = ips.isNotEmpty(), latencyMs = nowMs() - startedAt, resolvedIps = ips)
        }
        ProbeMethod.TCP -> Socket().use { socket ->
            val address = InetSocketAddress(request.host, request.port)
            socket.connect(address, timeoutMs)
            ProbeOutcome(
                ok = true,
                latencyMs = nowMs() - startedAt,
                resolvedIps = listOfNotNull(address.address?.hostAddress),
            )
        }
        ProbeMethod.HTTP -> {
            val scheme = if (request.port == 443) "https" else "http"
            val path = request.path.ifEmpty { "/" }.let { if (it.startsWith("/")) it else "/$it" }
            val connection = URL("$scheme://${request.host}:${request.port}$path").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.instanceFollowRedirects = false
                val status = connection.responseCode
                ProbeOutcome(ok = status in 100..599, latencyMs = nowMs() - startedAt, statusCode = status)
            } finally {
                connection.disconnect()
            }
        }
    }
}
