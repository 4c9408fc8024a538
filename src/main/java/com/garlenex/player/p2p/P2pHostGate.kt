/*
 * Decides per URL whether P2P may be used. A null domain list yields a gate that passes
 * everything; otherwise only the listed hosts, their subdomains and internal-scheme URLs pass.
 * Whitelist entries and tested URLs go through the same hostOf normalisation, so comparisons are
 * between lowercase bare hosts.
 */
package com.garlenex.player.p2p

/**
 * host 鉴权网关：决定某 URL 是否允许走 P2P。[Allow] 只放行声明的域名（及其子域），
 * [Unrestricted] 放行一切。
 *
 * 白名单项形如 `"host"` / `"*.host"` / `"scheme://host:port/path"`，由 [hostOf] 抽出裸 host。
 *
 * 内部 scheme（见 [INTERNAL_SCHEMES]）在 [Allow] 下一律放行，不做 host 鉴权。
 */
sealed class P2pHostGate {

    /** 该 URL 是否允许走 P2P。 */
    abstract fun allows(url: String): Boolean

    /** 声明了域名 → 仅放行这些域（及其子域）。 */
    class Allow(domains: List<String>) : P2pHostGate() {
        /**
         * Entries that normalise to null are dropped; an empty list rejects every non-internal
         * URL.
         */
        private val hosts: List<String> = domains.mapNotNull { hostOf(it) }.distinct()

        override fun allows(url: String): Boolean {
            if (isInternalScheme(url)) return true
            // A URL with no extractable host is always rejected.
            val h = hostOf(url) ?: return false
            // "a.cdn.com" matches "cdn.com" because the character before the suffix is '.', while
            // "evilcdn.com" fails on 'l'.
            return hosts.any { hostMatches(h, it) }
        }
    }

    /** 未声明域名 → 放行一切。 */
    object Unrestricted : P2pHostGate() {
        override fun allows(url: String): Boolean = true
    }

    companion object {
        /** 按是否有声明域名构造（null → [Unrestricted]）。 */
        fun of(domains: List<String>?): P2pHostGate =
            if (domains == null) Unrestricted else Allow(domains)

        /** host 等于白名单项，或是其子域（防 `evil-host.com` 冒充 `host.com`）。 */
        private fun hostMatches(host: String, allowed: String): Boolean =
            host == allowed || (host.length > allowed.length &&
                host.endsWith(allowed) && host[host.length - allowed.length - 1] == '.')

        /** 内部端点 scheme，[Allow] 对其一律放行（大小写不敏感）。 */
        private val INTERNAL_SCHEMES = listOf("zqvod://")

        fun isInternalScheme(url: String): Boolean =
            INTERNAL_SCHEMES.any { url.startsWith(it, ignoreCase = true) }

        /** 从白名单项或 URL 抽裸 host：剥 `scheme://`、`/path`、`?query`、`:port`、`*.`，转小写。 */
        fun hostOf(s: String): String? {
            var host = s.trim()
            if (host.isEmpty()) return null
            // Without "://" the default argument keeps the whole string.
            host = host.substringAfter("://", host)   // 先剥 scheme（若有）
            host = host.substringBefore('/').substringBefore('?')
            // 剥端口（:443 / :8080）
            val colon = host.lastIndexOf(':')
            // Only an all-digit suffix is stripped: "cdn.com:8080" → "cdn.com", but "cdn.com:" is
            // kept as is.
            if (colon >= 0 && host.substring(colon + 1).let { p -> p.isNotEmpty() && p.all { it.isDigit() } }) {
                host = host.substring(0, colon)
            }
            // "*.cdn.com" reduces to "cdn.com", so a wildcard entry also admits the bare domain.
            host = host.removePrefix("*.")
            // "CDN.com." becomes "cdn.com"; an input that ends up empty returns null.
            return host.lowercase().trim('.').ifEmpty { null }
        }
    }
}
