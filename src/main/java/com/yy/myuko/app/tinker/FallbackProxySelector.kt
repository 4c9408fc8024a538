/*
 * Wraps another ProxySelector so that proxies which recently failed are skipped for COOLDOWN_MS,
 * while a direct connection always stays available. connectFailed stores each failing address with
 * a timestamp in a shared concurrent map and forwards the failure to the delegate. select reads
 * that map to filter the delegate's list and removes entries whose window has passed. nowMs can be
 * injected and by default uses the monotonic nanoTime clock.
 */
package com.yy.myuko.app.tinker

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * fail-open 的 ProxySelector：连接失败的代理在冷却窗口内被跳过；
 * delegate 抛异常、返回空或全部代理都在冷却时回退到直连，
 * 结果中没有直连项时在末尾追加 [Proxy.NO_PROXY]。
 */
internal class FallbackProxySelector(
    private val delegate: ProxySelector?,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onProxyFailed: (address: SocketAddress, ioException: IOException?) -> Unit = { _, _ -> },
) : ProxySelector() {

    /** address -> 上次 connectFailed 的 nowMs 时间。只追踪 address 非空的失败事件。 */
    private val failedProxies = ConcurrentHashMap<SocketAddress, Long>()

    override fun select(uri: URI?): List<Proxy> {
        val candidates = try {
            delegate?.select(uri) ?: emptyList()
        } catch (exception: Exception) {
            return DIRECT_ONLY
        }
        if (candidates.isEmpty()) return DIRECT_ONLY
        val now = nowMs()
        val filtered = ArrayList<Proxy>(candidates.size)
        for (proxy in candidates) {
            // DIRECT entries are never filtered out, and a proxy with a null address never counts
            // as cooling down.
            if (proxy.type() != Proxy.Type.DIRECT && isCoolingDown(proxy.address(), now)) {
                continue
            }
            filtered.add(proxy)
        }
        if (filtered.isEmpty()) {
            return DIRECT_ONLY
        }
        if (filtered.any { it.type() == Proxy.Type.DIRECT }) {
            return filtered
        }
        // e.g. the delegate returns [A, B] and A failed 10 s ago, giving [B, NO_PROXY]; if both
        // failed, the result is [NO_PROXY].
        return filtered + Proxy.NO_PROXY
    }

    override fun connectFailed(uri: URI?, address: SocketAddress?, ioException: IOException?) {
        if (address != null) {
            val now = nowMs()
            val previous = failedProxies.put(address, now)
            // 同一 address 在冷却窗口内只上报一次；时间戳每次都刷新
            if (previous == null || now - previous >= COOLDOWN_MS) {
                onProxyFailed(address, ioException)
            }
        }
        // 转发给 delegate，吞掉其内部异常
        try {
            delegate?.connectFailed(uri, address, ioException)
        } catch (_: Exception) {
        }
    }

    private fun isCoolingDown(address: SocketAddress?, now: Long): Boolean {
        if (address == null) return false
        val failedAt = failedProxies[address] ?: return false
        return if (now - failedAt < COOLDOWN_MS) {
            true
        } else {
            // 冷却窗口已过：清理条目，允许再次尝试
            failedProxies.remove(address, failedAt)
            false
        }
    }

    companion object {
        /** 失败代理的冷却窗口（毫秒）。 */
        const val COOLDOWN_MS = 60_000L

        private val DIRECT_ONLY = listOf<Proxy>(Proxy.NO_PROXY)
    }
}
