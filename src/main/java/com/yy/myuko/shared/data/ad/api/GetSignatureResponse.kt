package com.yy.myuko.shared.data.ad.api

import com.yy.myuko.shared.domain.ad.AdSignature
import kotlinx.serialization.Serializable

/**
 * Response to an ad signature request; every field is optional and falls back to its default.
 */
@Serializable
data class GetSignatureResponse(
    val signature: String = "",
    val expiresIn: Long = 0,
    val quotaExhausted: Boolean = false,
    /** Defaults to -1 when the response does not carry it. */
    val remainingToday: Int = -1,
    val shouldShow: Boolean = true,
    val denyReason: String = "",
    val slotCode: String = "",
    val appSdkId: String = "",
    val placementId: String = "",
    val slotUpdatedAt: Long = 0,
) {
    /**
     * Copies every field one-to-one with no checks, so wire defaults reach the domain unchanged: a
     * missing remainingToday arrives as -1, missing strings as empty, and a missing shouldShow as
     * true.
     */
    fun toDomain(): AdSignature = AdSignature(
        signature = signature,
        expiresInSeconds = expiresIn,
        quotaExhausted = quotaExhausted,
        remainingToday = remainingToday,
        shouldShow = shouldShow,
        denyReason = denyReason,
        slotCode = slotCode,
        appSdkId = appSdkId,
        placementId = placementId,
        slotUpdatedAt = slotUpdatedAt,
    )
}
