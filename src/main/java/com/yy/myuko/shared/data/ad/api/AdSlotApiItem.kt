/*
 * Defines the wire form of one ad slot, with a default for every field so that absent keys still
 * decode, and maps it one-to-one onto the domain AdSlotConfig.
 */
package com.yy.myuko.shared.data.ad.api

import com.yy.myuko.shared.domain.ad.AdSlotConfig
import kotlinx.serialization.Serializable

/** One ad slot of the slots answer; missing keys take the defaults. */
@Serializable
data class AdSlotApiItem(
    val code: String = "",
    val placementId: String = "",
    val appSdkId: String = "",
    val adType: Int = 0,
    val shouldShow: Boolean = false,
    val remainingToday: Int = 0,
    val s2sVerify: Boolean = false,
    val placementIdPortrait: String = "",
    val coolDownSeconds: Int = 0,
)

/**
 * No validation takes place: defaults such as an empty code or an adType of 0 reach the domain
 * model unchanged.
 */
fun AdSlotApiItem.toDomain(): AdSlotConfig = AdSlotConfig(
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
