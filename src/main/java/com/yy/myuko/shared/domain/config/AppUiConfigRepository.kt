package com.yy.myuko.shared.domain.config

import com.yy.myuko.shared.domain.benefit.BenefitSwitches

/** Remote UI configuration: the fallback cover image and the benefit-centre switches. */
interface AppUiConfigRepository {
    /** The fallback cover image URL kept from the last fetch, or null. */
    fun cachedFallbackCoverImageUrl(): String?

    /** Fetches the fallback cover image URL; null when the remote gives none. */
    suspend fun resolveFallbackCoverImageUrl(): String?

    /** Fetches the benefit-centre switches; null when they cannot be read. */
    suspend fun benefitSwitchesOrNull(): BenefitSwitches?
}
