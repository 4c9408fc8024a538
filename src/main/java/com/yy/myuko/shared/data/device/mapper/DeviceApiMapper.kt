/*
 * Maps the server's device list to domain models, passing the local device id down so each entry
 * can be flagged as the current device.
 */
package com.yy.myuko.shared.data.device.mapper

import com.yy.myuko.shared.data.device.model.DeviceApiItem
import com.yy.myuko.shared.data.device.model.DeviceListApiData
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo
import com.yy.myuko.shared.domain.device.model.LoginDevice

/**
 * Counts and limits are copied unchanged; the device entries are mapped one by one, keeping the
 * server's order.
 */
fun DeviceListApiData.toDomain(localDeviceId: String): DeviceManageInfo = DeviceManageInfo(
    devices = devices.map { it.toDomain(localDeviceId) },
    onlineCount = onlineCount,
    maxDevices = maxDevices,
    maxConcurrent = maxConcurrent,
)

// 本地 device id 与每条 deviceId 比对，再合并服务端 isCurrent，两路任一为真即标当前。
fun DeviceApiItem.toDomain(localDeviceId: String): LoginDevice = LoginDevice(
    id = id,
    deviceId = deviceId,
    deviceName = deviceName,
    deviceModel = deviceModel,
    os = os,
    osVersion = osVersion,
    isPrimary = isPrimary == 1,
    isCurrent = isCurrent || deviceId == localDeviceId,
    isOnline = isOnline,
    lastLogin = lastLogin,
)
