/*
 * Holds the user's age, adult flag, personalised-ad flag, age and GDPR consent statuses, privacy
 * settings and a private list of SDK init configs. Equality, hashing and the text form are written
 * by hand, and each of them covers all seven properties, including the private list.
 */
package com.yy.myuko.feature.advertising.config

import com.yy.myuko.feature.advertising.status.ConsentStatus
import com.yy.myuko.feature.advertising.status.UserAgeStatus

/**
 * @property userAge
 * - **语义**：岁数
 *
 * @property isAdult
 * - 用户是否为成人：`true` 成人 / `false` 未成年。
 *
 * @property isPersonalizedAdvertisingOn
 * - **含义**：用户是否同意使用个性化广告。
 */
class PlatformConfig(
    val userAge: Int,
    val isAdult: Boolean,
    val isPersonalizedAdvertisingOn: Boolean,
    val isAgeRestrictedUser: UserAgeStatus,
    val userGDPRConsentStatus: ConsentStatus,
    val privacyConfig: PrivacyConfig,
    private val adSdkInitConfigList: List<Any>,
) {
    /**
     * Fields are compared in declaration order. privacyConfig uses PrivacyConfig's own equals, and
     * the list compares element by element, so list entries without value equality make otherwise
     * identical configs unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlatformConfig) return false

        if (userAge != other.userAge) return false
        if (isAdult != other.isAdult) return false
        if (isPersonalizedAdvertisingOn != other.isPersonalizedAdvertisingOn) return false
        if (isAgeRestrictedUser != other.isAgeRestrictedUser) return false
        if (userGDPRConsentStatus != other.userGDPRConsentStatus) return false
        if (privacyConfig != other.privacyConfig) return false
        if (adSdkInitConfigList != other.adSdkInitConfigList) return false

        return true
    }

    /**
     * Uses a 31-multiplier hash over the same fields as equals, so equal configs hash alike; for
     * example userAge 18 starts at 18, then isAdult true gives 31*18 + 1231 = 1789.
     */
    override fun hashCode(): Int {
        var result = userAge.hashCode()
        result = 31 * result + isAdult.hashCode()
        result = 31 * result + isPersonalizedAdvertisingOn.hashCode()
        result = 31 * result + isAgeRestrictedUser.hashCode()
        result = 31 * result + userGDPRConsentStatus.hashCode()
        result = 31 * result + privacyConfig.hashCode()
        result = 31 * result + adSdkInitConfigList.hashCode()
        return result
    }

    /**
     * The string includes the private list and the nested PrivacyConfig text.
     */
    override fun toString(): String {
        return "PlatformConfig(userAge=$userAge, isAdult=$isAdult, " +
            "isPersonalizedAdvertisingOn=$isPersonalizedAdvertisingOn, isAgeRestrictedUser=$isAgeRestrictedUser, " +
            "userGDPRConsentStatus=$userGDPRConsentStatus, privacyConfig=$privacyConfig, " +
            "adSdkInitConfigList=$adSdkInitConfigList)"
    }
}
