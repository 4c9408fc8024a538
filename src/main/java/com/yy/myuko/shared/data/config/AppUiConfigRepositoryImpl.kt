/*
 * Reads UI-related client config values. The cached variant never touches the network, while the
 * suspend variants go through fetchConfig, which may be answered from the fresh in-memory copy.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.domain.config.AppUiConfigRepository

/** UI settings from the client config: key `ui.fallback_cover_image` and the `benefit.*` switches. */
class AppUiConfigRepositoryImpl(
    private val api: ClientConfigApi,
) : AppUiConfigRepository {
    /**
     * Null when nothing is cached yet or the value is blank.
     */
    override fun cachedFallbackCoverImageUrl(): String? = api.resolveCachedOrNull()?.fallbackCover()

    override suspend fun resolveFallbackCoverImageUrl(): String? = api.fetchConfig()?.fallbackCover()

    /**
     * Null when the fetch fails; unlike the cover lookup, this has no fallback to the cached map.
     */
    override suspend fun benefitSwitchesOrNull(): BenefitSwitches? =
        api.fetchConfig()?.let { BenefitSwitches.fromConfigs(it) }

    /**
     * Trimming makes a whitespace-only entry count as missing.
     */
    private fun Map<String, String>.fallbackCover(): String? =
        get(KEY_FALLBACK_COVER)?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val KEY_FALLBACK_COVER = "ui.fallback_cover_image"
    }
}
