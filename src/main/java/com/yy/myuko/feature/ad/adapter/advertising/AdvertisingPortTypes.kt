package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

/** An option value handed to the advertising backend. */
sealed interface AdvertisingValue {
    data class Text(val value: String) : AdvertisingValue
    data class Number(val value: Double) : AdvertisingValue
    data class Bool(val value: Boolean) : AdvertisingValue
}

enum class AdvertisingAgeRestriction { Unknown, Child, Teen, Adult }

enum class AdvertisingConsentStatus { Unknown, Granted, Denied }

/** A request to the advertising port; one placement of one ad type shares one lease. */
sealed interface AdvertisingPortRequest {
    val placementId: String
    val userId: String?
    val options: Map<String, AdvertisingValue>
    val type: AdType
}

internal val AdvertisingPortRequest.leaseKey: AdvertisingLeaseKey get() = AdvertisingLeaseKey(type, placementId)

/** A port failure with its structured error. */
class AdvertisingPortException(val portError: AdvertisingPortError) : Exception(portError.message)
