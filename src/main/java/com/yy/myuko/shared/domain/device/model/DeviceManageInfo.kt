/*
 * Bundles the device list with its online count and device and concurrency limits.
 */
package com.yy.myuko.shared.domain.device.model

data class DeviceManageInfo(
    val devices: List<LoginDevice>,
    val onlineCount: Int,
    val maxDevices: Int,
    val maxConcurrent: Int
)
