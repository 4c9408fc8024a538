/*
 * Holds on/off flags for device data such as location, Android ID, OAID, installed apps, storage,
 * audio recording, sensors and SIM operator, each paired where present with an optional custom
 * value. The class gives these settings hand-written value equality, hashing and a text form. The
 * location argument is accepted but dropped.
 */
package com.yy.myuko.feature.advertising.config

import android.content.pm.PackageInfo

import com.yy.myuko.feature.advertising.Location

/**
 * Every argument except location becomes a read-only property.
 */
class PrivacyConfig(
    val canUseLocation: Boolean,
    location: Location?,
    val canUseAndroidId: Boolean,
    val androidId: String?,
    val canUseOaid: Boolean,
    val customOaid: String?,
    val canUseAppList: Boolean,
    val customInstalledPackages: List<PackageInfo>?,
    val canUseWriteExternal: Boolean,
    val canUsePermissionRecordAudio: Boolean,
    val canUseSpaceSize: Boolean,
    val canUseSensor: Boolean,
    val canUseSimOperator: Boolean,
    val customSimOperatorCode: String?,
    val customSimOperatorName: String?
) {
    // 传入的 location 不会被保存，始终返回 null
    val location: Location?
        get() = null

    /**
     * Fields are compared in constructor order; nullable values use ==, so two nulls count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivacyConfig) return false

        // 必须比较的成员
        if (canUseLocation != other.canUseLocation) return false
        // Both sides read the getter, which returns null, so this check always passes and location
        // never affects equality.
        if (location != other.location) return false
        if (canUseAndroidId != other.canUseAndroidId) return false
        if (androidId != other.androidId) return false
        if (canUseOaid != other.canUseOaid) return false
        if (customOaid != other.customOaid) return false
        if (canUseAppList != other.canUseAppList) return false
        // List equality compares PackageInfo entries with their own equals; two null lists are
        // equal, but a null list and an empty list are not.
        if (customInstalledPackages != other.customInstalledPackages) return false
        if (canUseWriteExternal != other.canUseWriteExternal) return false
        if (canUsePermissionRecordAudio != other.canUsePermissionRecordAudio) return false
        if (canUseSpaceSize != other.canUseSpaceSize) return false
        if (canUseSensor != other.canUseSensor) return false
        if (canUseSimOperator != other.canUseSimOperator) return false
        if (customSimOperatorCode != other.customSimOperatorCode) return false
        if (customSimOperatorName != other.customSimOperatorName) return false

        return true
    }

    override fun hashCode(): Int {
        // 必须保证所有参与 equals 的字段又贡献给了 hashCode
        var result = canUseLocation.hashCode()
        // Because location is always null, this term always adds 0; with canUseLocation true the
        // running result goes from 1231 to 31*1231 + 0 = 38161.
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result  + canUseAndroidId.hashCode()
        result = 31 * result + (androidId?.hashCode() ?: 0)
        result = 31 * result + canUseOaid.hashCode()
        result = 31 * result + (customOaid?.hashCode() ?: 0)
        result = 31 * result + canUseAppList.hashCode()
        // A null list adds 0 while an empty list adds 1, which keeps hashing in step with equals
        // treating them as different.
        result = 31 * result + (customInstalledPackages?.hashCode() ?: 0)
        result = 31 * result + canUseWriteExternal.hashCode()
        result = 31 * result + canUsePermissionRecordAudio.hashCode()
        result = 31 * result + canUseSpaceSize.hashCode()
        result = 31 * result + canUseSensor.hashCode()
        result = 31 * result + canUseSimOperator.hashCode()
        result = 31 * result + (customSimOperatorCode?.hashCode() ?: 0)
        result = 31 * result + (customSimOperatorName?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints androidId, customOaid and the SIM operator values exactly as given, and the whole
     * PackageInfo list through its own toString.
     */
    override fun toString(): String {
        return "PrivacyConfig(canUseLocation=$canUseLocation, location=$location, canUseAndroidId=$canUseAndroidId, " +
            "androidId=$androidId, canUseOaid=$canUseOaid, customOaid=$customOaid, canUseAppList=$canUseAppList, " +
            "customInstalledPackages=$customInstalledPackages, canUseWriteExternal=$canUseWriteExternal, " +
            "canUsePermissionRecordAudio=$canUsePermissionRecordAudio, canUseSpaceSize=$canUseSpaceSize, " +
            "canUseSensor=$canUseSensor, canUseSimOperator=$canUseSimOperator, " +
            "customSimOperatorCode=$customSimOperatorCode, customSimOperatorName=$customSimOperatorName)"
    }
}
