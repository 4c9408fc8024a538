package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

/**
 * 携带 splash 专有数据的请求。
 *
 * Splash-only data layered on the common placement, user and options fields: app title,
 * description and the auto-hide switch.
 */
data class AdvertisingSplashRequest(
    override val placementId: String,
    override val userId: String?,
    override val options: Map<String, AdvertisingValue>,
    val appTitle: String?,
    val appDescription: String?,
    val disableAutoHide: Boolean,
) : AdvertisingPortRequest {
    override val type: AdType = AdType.Splash
}
