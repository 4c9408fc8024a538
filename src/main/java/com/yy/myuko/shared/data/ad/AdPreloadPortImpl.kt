/*
 * Preloads, checks and drops ad loads by placement id, passing each request to the ad client and
 * reporting which placements loaded.
 */
package com.yy.myuko.shared.data.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.ad.AdPreloadPort
import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * [AdPreloadPort] over the [AdClient]'s preload pool: full-screen ads are pooled as reward loads,
 * requested for the logged-in user (none when logged out).
 */
class AdPreloadPortImpl(
    private val adClient: AdClient,
    private val authSessionManager: AuthSessionManager,
) : AdPreloadPort {
    private val log = logger("AdPreloadPort")

    override suspend fun preload(placementIds: Collection<String>): Set<String> {
        // The user is read once per call, and a blank id is sent as no user.
        val userId = (authSessionManager.loginState.value as? LoginState.LoggedIn)?.userId?.takeIf { it.isNotBlank() }
        // Placements are preloaded one at a time, each awaited in turn. The returned set holds
        // only the ids that succeeded, with duplicates collapsed.
        return placementIds.filterTo(mutableSetOf()) { placementId ->
            when (val result = adClient.preload(RewardAdRequest(placementId, userId = userId))) {
                is AdResult.Success -> true
                is AdResult.Failure -> {
                    // A failure is logged and left out of the result, and the remaining placements
                    // are still tried.
                    log.w { "preload failed, placementId=$placementId error=${result.error}" }
                    false
                }
            }
        }
    }

    /**
     * This checks the Reward type, which is the same type preload fills.
     */
    override fun isReady(placementId: String): Boolean = adClient.isPreloaded(AdType.Reward, placementId)

    override suspend fun drop(placementIds: Collection<String>) {
        // Each id is cleared from the Reward pool, whether or not it was loaded.
        placementIds.forEach { adClient.clearPreloaded(AdType.Reward, it) }
    }
}
