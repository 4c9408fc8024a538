/*
 * Pairs a device's USN with its LOCATION value.
 */
package com.yy.myuko.feature.cast.ssdp

data class KnownDeviceLocation(
    val usn: String,
    val location: String,
)
