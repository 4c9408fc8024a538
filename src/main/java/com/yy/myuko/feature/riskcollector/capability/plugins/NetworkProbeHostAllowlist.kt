/*
 * Decides which hosts a network probe may contact. A blank CSV yields the shared instance that
 * allows every host. Otherwise, entries and queried hosts are normalized the same way and then
 * matched exactly or by a "*." suffix.
 */
package com.yy.myuko.feature.riskcollector.capability.plugins

import java.util.Locale

/**
 * 网络探测端口的目标主机允许名单。
 *
 * 端口实现在发起连接前对主机做校验:
 *  - 无限制(unrestricted):放行一切(含 IP 字面量)。
 *  - 有限制:主机必须精确命中或被 `*.domain` 条目后缀命中才放行,其余一律拒绝。
 *
 * @param entries 归一化(trim、去尾点、小写)后的条目;为空 ⇒ [unrestricted]。
 */
class NetworkProbeHostAllowlist private constructor(private val entries: List<String>) {
    /** 该允许名单是否放行一切(不限制目标主机)。 */
    val unrestricted: Boolean get() = entries.isEmpty()

    /** 主机(URL hostname)是否允许被探测。 */
    fun allows(host: String): Boolean {
        if (unrestricted) return true
        val h = host.trim().trimEnd('.').lowercase()
        if (h.isEmpty()) return false
        // IP 字面量(IPv4 / IPv6)不参与 `*.` 后缀匹配,只能精确命中。
        val ipLiteral = isIpLiteral(h)
        // "*.example.com" matches "a.example.com" but not "example.com" itself, because the length
        // check requires text before the dot.
        return entries.any { e -> if (e.startsWith("*.") && !ipLiteral) h.endsWith(e.substring(1)) && h.length > e.length - 1 else h == e }
    }

    private fun isIpLiteral(h: String): Boolean {
        // Any colon counts, so "host:80" is treated as a literal too.
        if (h.contains(':')) return true // IPv6
        val parts = h.split('.')
        return parts.size == 4 && parts.all { it.isNotEmpty() && it.all(Char::isDigit) } // IPv4
    }

    companion object {
        /** 不限制目标主机。 */
        val Unrestricted: NetworkProbeHostAllowlist = NetworkProbeHostAllowlist(emptyList())

        /** 解析 CSV 主机白名单(`example.com,*.cdn.example`);空串 ⇒ [Unrestricted]。 */
        fun parse(csv: String?): NetworkProbeHostAllowlist {
            val list = csv.orEmpty().split(',')
                .map { it.trim().trimEnd('.').lowercase() }
                .filter { it.isNotEmpty() }
            return if (list.isEmpty()) Unrestricted else NetworkProbeHostAllowlist(list)
        }
    }
}
