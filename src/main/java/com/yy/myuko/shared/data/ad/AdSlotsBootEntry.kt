/*
 * Defines the versioned stored form of the ad slots boot snapshot, and maps an AdSlotConfig back
 * to the AdSlotApiItem form that the entry holds.
 */
package com.yy.myuko.shared.data.ad

import com.yy.myuko.shared.data.ad.api.AdSlotApiItem
import com.yy.myuko.shared.domain.ad.AdSlotConfig
import kotlinx.serialization.Serializable

/** The stored form of an [com.yy.myuko.shared.domain.ad.AdSlotsBootSnapshot], tagged with its format [version]. */
@Serializable
internal data class AdSlotsBootEntry(
    val version: Int,
    val ownerUserId: String? = null,
    val savedAtEpochMs: Long = 0,
    val slots: List<AdSlotApiItem> = emptyList(),
)

internal fun AdSlotConfig.toEntry(): AdSlotApiItem = AdSlotApiItem(
    code = code,
    placementId = placementId,
    appSdkId = appSdkId,
    adType = adType,
    shouldShow = shouldShow,
    remainingToday = remainingToday,
    s2sVerify = s2sVerify,
    placementIdPortrait = placementIdPortrait,
    coolDownSeconds = coolDownSeconds,
)
