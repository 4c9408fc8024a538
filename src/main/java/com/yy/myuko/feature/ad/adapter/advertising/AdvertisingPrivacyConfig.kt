package com.yy.myuko.feature.ad.adapter.advertising

/** 广告隐私配置。 */
public data class AdvertisingPrivacyConfig(
    val userAge: Int?,
    val isAdult: Boolean?,
    val personalizedAdvertisingEnabled: Boolean,
    val ageRestriction: AdvertisingAgeRestriction,
    val gdprConsent: AdvertisingConsentStatus,
    val canUseLocation: Boolean,
    val canUseSpaceSize: Boolean,
    val canUseSensor: Boolean,
    val canUseSimOperator: Boolean,
)
