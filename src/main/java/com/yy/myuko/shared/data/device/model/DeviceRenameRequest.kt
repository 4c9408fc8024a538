/*
 * Serializable pair of a device identifier and a name, visible only within this module.
 */
package com.yy.myuko.shared.data.device.model

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRenameRequest(
    val deviceId: String,
    val deviceName: String,
)
