/*
 * Holds mutable user and privacy settings that a DSL block sets in any order. build() then copies
 * their current values into one PlatformConfig. It can be called more than once, and each result
 * reflects the properties at that call.
 */
package com.yy.myuko.feature.advertising.builder

import com.yy.myuko.feature.advertising.config.PlatformConfig
import com.yy.myuko.feature.advertising.config.PrivacyConfig
import com.yy.myuko.feature.advertising.status.ConsentStatus
import com.yy.myuko.feature.advertising.status.UserAgeStatus

/**
 * Builds the [PlatformConfig] in [com.yy.myuko.feature.advertising.AdPlatform.config]'s DSL. The
 * defaults permit everything: personalization and each privacy flag start true, while the age
 * restriction and the GDPR consent start as Unknown.
 */
class PlatformConfigBuilder {
    /**
     * userAge and isAdult are passed through unchecked, and build() derives neither from the
     * other.
     */
    var userAge: Int = 0
    var isAdult: Boolean = true
    var isPersonalizedAdvertisingOn: Boolean = true
    var isAgeRestrictedUser: UserAgeStatus = UserAgeStatus.Unknown
    var userGDPRConsentStatus: ConsentStatus = ConsentStatus.Unknown
    /**
     * Replaced as a whole object. Its default leaves every custom override (location, Android ID,
     * OAID, installed packages, SIM operator code and name) null.
     */
    var privacyConfig: PrivacyConfig = PrivacyConfig(
        canUseLocation = true,
        location = null,
        canUseAndroidId = true,
        androidId = null,
        canUseOaid = true,
        customOaid = null,
        canUseAppList = true,
        customInstalledPackages = null,
        canUseWriteExternal = true,
        canUsePermissionRecordAudio = true,
        canUseSpaceSize = true,
        canUseSensor = true,
        canUseSimOperator = true,
        customSimOperatorCode = null,
        customSimOperatorName = null,
    )

    /**
     * adSdkInitConfigList is always an empty list here, because the builder has no property that
     * feeds it.
     */
    fun build(): PlatformConfig = PlatformConfig(
        userAge = userAge,
        isAdult = isAdult,
        isPersonalizedAdvertisingOn = isPersonalizedAdvertisingOn,
        isAgeRestrictedUser = isAgeRestrictedUser,
        userGDPRConsentStatus = userGDPRConsentStatus,
        privacyConfig = privacyConfig,
        adSdkInitConfigList = emptyList(),
    )
}
