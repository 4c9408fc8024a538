/*
 * Picks the link scope for each link source. The official download source gets a fixed scope. The
 * other four sources get a scope rebuilt on every call from the signed source, the injected clock
 * and the debug host list.
 */
package com.yy.myuko.shared.domain.link

import com.yy.myuko.shared.data.clock.serverCorrectedNowMs

class LocalLinkScopeTables(
    private val signed: SignedScopeSource,
    private val nowMs: () -> Long = { serverCorrectedNowMs() },
    private val debugExtraHosts: () -> Set<String> = { linkAllowHostsDebug() }
) : LinkScopeTables {

    /** Lower-cased hosts of the unexpired signed scope plus the debug extra hosts; a failing source adds no hosts. */
    private fun signedScope(source: LinkSource): LinkScope {
        val scope = runCatching { signed.latestVerified(source) }.getOrNull()
            ?.takeIf { it.expiresAtEpochMs > nowMs() }
        val hosts = scope?.hosts.orEmpty().map { it.lowercase() }.toSet() +
                runCatching { debugExtraHosts() }.getOrDefault(emptySet())
        return LinkScope(
            hosts = hosts,
            confirm = true,
            minCapability = 0,
            extraSchemes = if (source == LinkSource.NoticeHtml) setOf("http") else emptySet()
        )
    }

    // The when has no else branch, so adding a LinkSource value fails compilation until it is
    // routed here.
    override fun scope(source: LinkSource): LinkScope = when (source) {
        LinkSource.OfficialDownload -> OFFICIAL_DOWNLOAD_SCOPE
        LinkSource.TemplateAction,
        LinkSource.NoticePopup,
        LinkSource.DanmakuAd,
        LinkSource.NoticeHtml -> signedScope(source)
    }
}
