package com.yy.myuko.feature.advertising.types.interstitial

/**
 * Plain value holder with no defaults or checks on its fields.
 */
data class InterstitialAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any?>,
)
