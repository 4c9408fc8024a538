package com.yy.myuko.feature.honeyad.sdk.model

import kotlinx.serialization.Serializable

/** What every Honey ad request carries; [options] are passed to the host as they are. */
sealed interface HoneyBaseAdRequest {
    val placementId: String
    val userId: String?
    val options: Map<String, String>?
}

@Serializable
data class HoneyRewardAdRequest(
    override val placementId: String,
    override val userId: String? = null,
    override val options: Map<String, String>? = null,
) : HoneyBaseAdRequest

@Serializable
data class HoneyInterstitialAdRequest(
    override val placementId: String,
    override val userId: String? = null,
    override val options: Map<String, String>? = null,
) : HoneyBaseAdRequest

@Serializable
data class HoneySplashAdRequest(
    override val placementId: String,
    override val userId: String? = null,
    override val options: Map<String, String>? = null,
) : HoneyBaseAdRequest

/**
 * One ad's request as the host sees it: [requestId] names the ad in every call and callback of
 * its life.
 */
@Serializable
data class HoneyAdRequestSession<out Req>(
    val requestId: String,
    val appId: String,
    val request: Req,
)
