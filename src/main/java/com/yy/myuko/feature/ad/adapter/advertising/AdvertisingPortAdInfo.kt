/*
 * Immutable holder of one ad's descriptive fields, each nullable except extra.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

/**
 * Data class equality and copy cover every field, extra included, so differing extras make two
 * infos unequal.
 */
data class AdvertisingPortAdInfo(
    val placementId: String?,
    val networkId: Int?,
    val networkName: String?,
    val groupId: String?,
    val abFlag: Int?,
    val loadPriority: Int?,
    val playPriority: Int?,
    val ecpm: String?,
    val currency: String?,
    val isHeaderBidding: Boolean?,
    val loadId: String?,
    val userId: String?,
    val type: AdType?,
    val rewardTiming: Int?,
    val scene: String?,
    val bidType: Int?,
    val sourceIndex: Int?,
    val extra: Map<String, AdvertisingValue>,
)
