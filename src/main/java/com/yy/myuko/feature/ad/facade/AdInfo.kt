/*
 * Carries metadata describing one ad as a single immutable value, so each field can be set
 * independently and copied with changes.
 */
package com.yy.myuko.feature.ad.facade

/**
 * Every scalar field defaults to null and extra defaults to an empty map, so callers set only what
 * they know and can read extra without a null check.
 */
public data class AdInfo(
    val placementId: String? = null,
    val networkId: Int? = null,
    val networkName: String? = null,
    val groupId: String? = null,
    val abFlag: Int? = null,
    val loadPriority: Int? = null,
    val playPriority: Int? = null,
    val ecpm: String? = null,
    val currency: String? = null,
    val isHeaderBidding: Boolean? = null,
    val loadId: String? = null,
    val userId: String? = null,
    val type: AdType? = null,
    val rewardTiming: Int? = null,
    val scene: String? = null,
    val bidType: Int? = null,
    val sourceIndex: Int? = null,
    val extra: Map<String, AdValue> = emptyMap(),
)
