/*
 * Gives each link source its LinkScope. The official download scope allows no https host, only the
 * market scheme, always asks for confirmation and has minCapability 0.
 */
package com.yy.myuko.shared.domain.link

/** 按来源给出外链范围。 */
interface LinkScopeTables {
    fun scope(source: LinkSource): LinkScope
}

/** 官方下载：不放行任何 https host，只放行本应用的 market 详情页。 */
internal val OFFICIAL_DOWNLOAD_SCOPE: LinkScope =
    LinkScope(hosts = emptySet(), confirm = true, minCapability = 0, extraSchemes = setOf("market"))
