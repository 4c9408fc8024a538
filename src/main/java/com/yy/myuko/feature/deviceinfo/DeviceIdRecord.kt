/*
 * Holds a rule version, its source material and the resulting device ID hash.
 */
package com.yy.myuko.feature.deviceinfo

data class DeviceIdRecord(
    val ruleVersion: Int,
    val material: DeviceIdMaterial,
    val deviceIdHash: String,
)
