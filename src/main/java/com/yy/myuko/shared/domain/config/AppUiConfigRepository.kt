package com.yy.myuko.shared.domain.config

import com.yy.myuko.shared.domain.benefit.BenefitSwitches

/** App-wide UI settings read from the client config. Implemented in the data layer. */
interface AppUiConfigRepository {
    /** The fallback cover image from the config already held (memory or disk); null when none. */
    fun cachedFallbackCoverImageUrl(): String?

    /** The fallback cover image, fetching the config when it is not fresh; null when none is set. */
    suspend fun resolveFallbackCoverImageUrl(): String?

    /** The benefit-center switches from a fetched config; null when the config cannot be had. */
    suspend fun benefitSwitchesOrNull(): BenefitSwitches?
}
