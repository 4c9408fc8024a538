/*
 * Decides whether a raw link from a given source may be opened, and returns either Open with a
 * rebuilt URI or Reject with a reason. evaluate runs the LinkRules checks in a fixed order and
 * returns at the first failure, so earlier checks decide which reason is reported. The per-source
 * LinkScope from tables decides which extra schemes are allowed, which hosts match, whether
 * confirmation is needed and the minimum capability. market links branch to evaluateMarket, which
 * opens only a URI built from ownPackageName.
 */
package com.yy.myuko.shared.domain.link

import com.yy.myuko.shared.domain.link.LinkRules.allowsPlainHttp
import com.yy.myuko.shared.domain.link.LinkRules.checkRawText
import com.yy.myuko.shared.domain.link.LinkRules.hasUserInfo
import com.yy.myuko.shared.domain.link.LinkRules.isMarketDetailsOf
import com.yy.myuko.shared.domain.link.LinkRules.isShortlinkHost
import com.yy.myuko.shared.domain.link.LinkRules.normalizeHost
import com.yy.myuko.shared.domain.link.LinkRules.parseScheme
import com.yy.myuko.shared.domain.link.LinkRules.scopeVerdict
import com.yy.myuko.shared.domain.link.LinkRules.splitHierarchical
import com.yy.myuko.shared.domain.link.LinkRules.splitHostPort

class DefaultExternalLinkGate(
    private val tables: LinkScopeTables,
    private val ownPackageName: String,
) : ExternalLinkGate {

    override fun evaluate(source: LinkSource, raw: String, capability: Int): LinkDecision {
        // 先检查原始串，再解析 scheme
        checkRawText(raw)?.let { return LinkDecision.Reject(it) }
        // The scheme comes back lowercased, so "HTTPS:" and "https:" take the same branch below.
        val scheme = parseScheme(raw) ?: return LinkDecision.Reject(RejectReason.BadScheme)
        val scope = tables.scope(source)
        return when {
            // market 走独立路径，不进通用 host 校验
            scheme == "market" -> evaluateMarket(raw, scheme, scope, capability)
            // 危险 scheme 一律拒
            scheme in DANGEROUS_SCHEMES -> LinkDecision.Reject(RejectReason.BadScheme)
            // 明文 http 仅在 allowsPlainHttp 成立时放行
            else -> {
                val plainHttp = scheme == "http" && allowsPlainHttp(source, scope)
                if (scheme != "https" && !plainHttp) {
                    return LinkDecision.Reject(RejectReason.NotHttps)
                }
                // A raw string without // after the colon, such as "https:example.com", has no
                // authority and is rejected as BadScheme.
                val parts = splitHierarchical(raw, scheme)
                    ?: return LinkDecision.Reject(RejectReason.BadScheme)
                if (hasUserInfo(parts.authority)) return LinkDecision.Reject(RejectReason.UserInfo)

                // 显式端口须等于该 scheme 的默认端口
                val port = splitHostPort(parts.authority, defaultPort = if (plainHttp) 80 else 443)
                val hostPortOut = when (port) {
                    is HostPort.Rejected -> return LinkDecision.Reject(port.reason)
                    is HostPort.Ok -> port
                }

                val host = normalizeHost(hostPortOut.host)
                // A non-Ok result is read as Rejected, and its reason is returned unchanged.
                val ascii = (host as? NormalizedHost.Ok)?.ascii
                    ?: return LinkDecision.Reject((host as NormalizedHost.Rejected).reason)

                val renderScheme = if (plainHttp) "http" else "https"
                // 短链 host 先于 scope 匹配直接拒
                if (isShortlinkHost(ascii)) return LinkDecision.Reject(RejectReason.HostNotAllowed)

                // 按 scope 裁决是否放行及是否需确认
                val confirm = when (val v = scopeVerdict(source, ascii, scope)) {
                    is ScopeVerdict.Allowed -> v.confirm
                    is ScopeVerdict.Rejected -> return LinkDecision.Reject(v.reason)
                }
                // Capability is checked only after the host is allowed, so a disallowed host
                // reports its host reason rather than CapabilityTooLow.
                if (scope.minCapability > capability) {
                    return LinkDecision.Reject(RejectReason.CapabilityTooLow)
                }
                val uri = "$renderScheme://$ascii${parts.rest}"
                // 明文 http 总是要求确认
                LinkDecision.Open(uri, displayHost = ascii, confirm = confirm || plainHttp)
            }
        }
    }

    /** market 路径：仅放行本应用的 details 页，打开固定地址。 */
    private fun evaluateMarket(
        raw: String,
        scheme: String,
        scope: LinkScope,
        capability: Int,
    ): LinkDecision {
        // A market link opens only when this source's scope lists market as an extra scheme.
        if ("market" !in scope.extraSchemes) return LinkDecision.Reject(RejectReason.BadScheme)
        // The remaining text still starts with the colon, for example "://details?id=...".
        val afterScheme = raw.substring(scheme.length)
        if (!isMarketDetailsOf(afterScheme, ownPackageName)) {
            return LinkDecision.Reject(RejectReason.HostNotAllowed)
        }
        if (scope.minCapability > capability) return LinkDecision.Reject(RejectReason.CapabilityTooLow)
        // The URI is rebuilt from ownPackageName, so nothing from raw reaches it beyond the exact
        // match. confirm comes straight from the scope, because no host table is consulted.
        return LinkDecision.Open(
            uri = "market://details?id=$ownPackageName",
            displayHost = "market",
            confirm = scope.confirm,
        )
    }
}
