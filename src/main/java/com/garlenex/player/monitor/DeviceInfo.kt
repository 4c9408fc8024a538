/*
 * Immutable value holder for device model, maker, OS level, memory, cores and network type.
 */
package com.garlenex.player.monitor

data class DeviceInfo(
    val model: String,
    val manufacturer: String,
    val osVersion: Int,
    val totalMemoryMb: Long,
    val cpuCores: Int,
    val networkType: String,
)
