package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

/**
 * Unlike the splash request, this adds nothing beyond the placement, user and options fields.
 */
data class AdvertisingInterstitialRequest(
    override val placementId: String,
    override val userId: String?,
    override val options: Map<String, AdvertisingValue>,
) : AdvertisingPortRequest {
    override val type: AdType = AdType.Interstitial
}
