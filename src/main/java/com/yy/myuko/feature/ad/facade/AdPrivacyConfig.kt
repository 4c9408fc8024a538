/*
 * Holds the ad-related privacy and consent settings for the user as one immutable value.
 */
package com.yy.myuko.feature.ad.facade

/**
 * The defaults permit everything: personalization and each canUse flag start true, while the age
 * restriction and the GDPR consent start as Unknown.
 */
public data class AdPrivacyConfig(
    val userAge: Int? = null,
    val isAdult: Boolean? = null,
    val personalizedAdvertisingEnabled: Boolean = true,
    val ageRestriction: AdAgeRestriction = AdAgeRestriction.Unknown,
    val gdprConsent: AdConsentStatus = AdConsentStatus.Unknown,
    val canUseLocation: Boolean = true,
    val canUseSpaceSize: Boolean = true,
    val canUseSensor: Boolean = true,
    val canUseSimOperator: Boolean = true,
)
