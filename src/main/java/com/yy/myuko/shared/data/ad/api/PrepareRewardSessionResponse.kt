/*
 * Holds the serializable result of preparing a reward ad session, including its signature,
 * identifiers, expiry and daily quota.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any field still decodes; remainingToday becomes
 * -1, unlike a real zero.
 */
@Serializable
data class PrepareRewardSessionResponse(
    val available: Boolean = false,
    val reason: String = "",
    val nonce: String = "",
    val signature: String = "",
    val placementId: String = "",
    val slotCode: String = "",
    val appSdkId: String = "",
    val expiresAt: Long = 0L,
    val shouldShow: Boolean = false,
    val quotaExhausted: Boolean = false,
    val remainingToday: Int = -1,
)
