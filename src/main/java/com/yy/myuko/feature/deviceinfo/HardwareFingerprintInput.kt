/*
 * Groups seven non-null device description strings into one comparable value.
 */
package com.yy.myuko.feature.deviceinfo

internal data class HardwareFingerprintInput(
    val board: String,
    val brand: String,
    val device: String,
    val hardware: String,
    val manufacturer: String,
    val model: String,
    val product: String
)
