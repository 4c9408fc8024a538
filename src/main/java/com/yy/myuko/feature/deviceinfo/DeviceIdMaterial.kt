/*
 * Pairs a material type label with a hash of its value.
 */
package com.yy.myuko.feature.deviceinfo

data class DeviceIdMaterial(
    val type: String,
    val valueHash: String,
)
