/*
 * Bundles the inputs of one disconnect: an epoch, the connected and last-known devices, and three
 * flags.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo

private data class DisconnectRequest(
    val epoch: Long,
    val connectedDevice: DeviceInfo?,
    val lastKnownDevice: DeviceInfo?,
    val terminalDeviceLoss: Boolean,
    val takenOver: Boolean,
    val deviceUnreachable: Boolean,
)
