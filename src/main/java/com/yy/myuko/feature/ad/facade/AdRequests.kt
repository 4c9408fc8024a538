/*
 * Defines the interstitial and splash request shapes and a validator. Each of its three public
 * overloads picks the request's ad type and passes it to one private check. A blank placement id
 * fails with InvalidPlacement. Otherwise the capability matrix must list Load for that type, and
 * the check fails as Unsupported when it does not.
 */
package com.yy.myuko.feature.ad.facade

data class InterstitialAdRequest(
    val placementId: String,
    val userId: String? = null,
    val options: Map<String, AdValue> = emptyMap(),
)

data class SplashAdRequest(
    val placementId: String,
    val userId: String? = null,
    val options: Map<String, AdValue> = emptyMap(),
    val appTitle: String? = null,
    val appDescription: String? = null,
    val disableAutoHide: Boolean = false,
)

/** Checks a request against the placement rule and the client's capabilities before any backend call. */
object AdRequestValidator {
    fun validate(request: RewardAdRequest, capabilities: AdCapabilityMatrix): AdResult<Unit> =
        validate(request.placementId, AdType.Reward, capabilities)

    fun validate(request: InterstitialAdRequest, capabilities: AdCapabilityMatrix): AdResult<Unit> =
        validate(request.placementId, AdType.Interstitial, capabilities)

    fun validate(request: SplashAdRequest, capabilities: AdCapabilityMatrix): AdResult<Unit> =
        validate(request.placementId, AdType.Splash, capabilities)

    private fun validate(placementId: String, type: AdType, capabilities: AdCapabilityMatrix): AdResult<Unit> =
        when {
            // isBlank also rejects whitespace-only ids, so " " fails here before capabilities are
            // consulted.
            placementId.isBlank() -> AdResult.Failure(AdError.InvalidPlacement(placementId))
            else -> capabilities.require(type, AdFeature.Load)
        }
}
