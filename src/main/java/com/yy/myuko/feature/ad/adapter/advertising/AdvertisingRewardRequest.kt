/*
 * A reward-ad request that carries a placement, an optional user and options, with its type fixed
 * to AdType.Reward.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

/** 激励广告请求。 */
public data class AdvertisingRewardRequest(
    override val placementId: String,
    override val userId: String?,
    override val options: Map<String, AdvertisingValue>,
) : AdvertisingPortRequest {
    override val type: AdType = AdType.Reward
}
