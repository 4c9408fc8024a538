/*
 * Collects DNS environment facts into an insertion-ordered string map on the IO dispatcher:
 * JVM-level results first, then the active network's DNS servers and private DNS state from
 * ConnectivityManager. Each stage runs inside runCatching, so a failure drops only that stage's
 * remaining keys and the call still returns what was gathered.
 */
package com.yy.myuko.application.risk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.yy.myuko.feature.riskcollector.binding.JvmDnsEnvPort
import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android DNS/环境 capability：先合并 [JvmDnsEnvPort] 的结果，再用 ConnectivityManager.linkProperties
 * 枚举当前网络的 DNS 服务器 +（API 28+）私有 DNS 状态。
 */
class AndroidDnsEnvPort(private val context: Context) : DnsEnvPort {

    private val jvm = JvmDnsEnvPort()

    override suspend fun collect(): Map<String, String> = withContext(Dispatchers.IO) {
        val out = LinkedHashMap<String, String>()
        // Added first, so any key that collectDnsServers also writes ends up holding the Android
        // value.
        runCatching { jvm.collect() }.getOrNull()?.let { out.putAll(it) }
        runCatching { collectDnsServers(out) }
        out
    }

    private fun collectDnsServers(out: MutableMap<String, String>) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val network = cm.activeNetwork ?: return
        val lp = cm.getLinkProperties(network) ?: return
        // Null or blank host addresses are dropped, and if none remain no dns_* keys are written.
        val servers = lp.dnsServers.mapNotNull { it.hostAddress?.trim() }.filter { it.isNotEmpty() }
        if (servers.isNotEmpty()) {
            // The joined list is cut at 160 characters, which can split an address.
            out["dns_servers"] = servers.joinToString(",").take(160)
            // 回环地址 DNS 视为本地代理；否则再检查是否为私有局域网地址。
            val local = servers.any { it.isLoopback() }
            out["dns_local_proxy"] = local.toString()
            // Only ever written as "true". It is absent when false or when a loopback server was
            // found.
            if (!local && servers.any { it.isPrivateLan() }) out["dns_private_lan"] = "true"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                // Its own runCatching swallows a failure here, leaving the server keys already
                // written in place.
                if (lp.isPrivateDnsActive) out["private_dns"] = "true"
                lp.privateDnsServerName?.takeIf { it.isNotBlank() }?.let {
                    out["private_dns_name"] = it.take(80)
                }
            }
        }
    }

    private fun String.isLoopback(): Boolean {
        val host = trim()
        return host.startsWith("127.") || host == "::1" || host == "0:0:0:0:0:0:0:1"
    }

    private fun String.isPrivateLan(): Boolean {
        val host = trim()
        return host.startsWith("10.") || host.startsWith("192.168.") ||
            (host.startsWith("172.") && host.substringAfter("172.").substringBefore('.').toIntOrNull()
                ?.let { it in 16..31 } == true)
    }
}
