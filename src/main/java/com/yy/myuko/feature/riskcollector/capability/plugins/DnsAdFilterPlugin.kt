/*
 * Detects DNS-level ad filtering by resolving ad domains through the probe port and counting a
 * domain as blocked when the probe fails, returns no IPs, or returns only sinkhole IPs. Control
 * domains are resolved the same way, and filtering is reported only if at least one control domain
 * resolves normally, so a dead network shows up as unusable rather than filtered. The counts, the
 * blocked hosts and the environment entries are returned as one flat string map.
 */
package com.yy.myuko.feature.riskcollector.capability.plugins

import com.yy.myuko.feature.riskcollector.capability.CapabilityContext
import com.yy.myuko.feature.riskcollector.capability.CapabilityPlugin
import com.yy.myuko.feature.riskcollector.capability.CapabilityTask
import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import com.yy.myuko.feature.riskcollector.capability.InvalidTaskParamsException
import com.yy.myuko.feature.riskcollector.capability.NetworkProbePort
import com.yy.myuko.feature.riskcollector.capability.ProbeMethod
import com.yy.myuko.feature.riskcollector.capability.ProbeRequest

/**
 * DNS 广告过滤检测 (dns_adfilter)。
 * 方法:
 *  - 检测广告/风控域名解析, 如果解析到 sinkhole IP 或不可解析 -> 广告过滤生效
 *  - 对照组(正常域名)原生解析必须成功, 否则"网络异常"不报"过滤"
 */
class DnsAdFilterPlugin(
    private val probe: NetworkProbePort,
    private val env: DnsEnvPort,
) : CapabilityPlugin {

    override val id: String = "dns_adfilter"
    override val version: Int = 1

    @Throws(InvalidTaskParamsException::class)
    override suspend fun execute(task: CapabilityTask, context: CapabilityContext): Map<String, String> {
        val p = task.params
        // Only the first 20 ad domains are probed. A missing or blank parameter gives an empty
        // list, and the task is rejected.
        val adDomains = p["ad_domains"].splitDomains().take(20)
        if (adDomains.isEmpty()) throw InvalidTaskParamsException("ad_domains 缺失")
        val controlDomains = p["control_domains"].splitDomains().take(20)
        // Duplicate IPs collapse in the set. With no sinkhole IPs, only failed or empty
        // resolutions count as blocked.
        val sinkholeIps = p["sinkhole_ips"].splitDomains().toSet()
        // A missing or non-numeric timeout falls back to 3000 ms. For example, "50000" is clamped
        // to 10000 and "0" to 1.
        val timeoutMs = (p["timeout_ms"]?.toIntOrNull() ?: 3000).coerceIn(1, 10_000)

        var adBlocked = 0
        var adNormal = 0
        val blockedDomains = mutableListOf<String>()
        adDomains.forEach { host ->
            val r = probe.probe(ProbeRequest(ProbeMethod.DNS, host, 53, "/", timeoutMs))
            val blocked = !r.ok || r.resolvedIps.isEmpty() || r.resolvedIps.all { it in sinkholeIps }
            if (blocked) {
                adBlocked++
                if (blockedDomains.size < 10) blockedDomains += host
            } else {
                adNormal++
            }
        }
        var controlOk = 0
        controlDomains.forEach { host ->
            val r = probe.probe(ProbeRequest(ProbeMethod.DNS, host, 53, "/", timeoutMs))
            // This check is stricter than the ad test, because a single sinkhole IP in the answer
            // disqualifies a control domain.
            val normal = r.ok && r.resolvedIps.isNotEmpty() && r.resolvedIps.none { it in sinkholeIps }
            if (normal) controlOk++
        }
        // If no control domains are given, controlOk stays 0, so adfilter_detected is always
        // false.
        val networkUsable = controlOk > 0
        val adfilterDetected = networkUsable && adBlocked > 0

        val params = linkedMapOf(
            "adfilter_detected" to adfilterDetected.toString(),
            "network_usable" to networkUsable.toString(),
            "ad_probed" to adDomains.size.toString(),
            "ad_blocked" to adBlocked.toString(),
            "ad_normal" to adNormal.toString(),
            "control_probed" to controlDomains.size.toString(),
            "control_ok" to controlOk.toString(),
        )
        // This lists at most the first ten blocked hosts, even when ad_blocked is higher.
        if (blockedDomains.isNotEmpty()) params["blocked_domains"] = blockedDomains.joinToString(",")
        // Any failure in env.collect is swallowed. Env entries are added only while the map has
        // fewer than 40 keys.
        runCatching { env.collect() }.getOrNull()?.forEach { (k, v) ->
            if (params.size < 40) params["env_$k"] = v
        }
        return params
    }

    private fun String?.splitDomains(): List<String> =
        this.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    companion object
}
