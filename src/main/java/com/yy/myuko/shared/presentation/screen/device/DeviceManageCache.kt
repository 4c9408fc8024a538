/*
 * Maps the domain DeviceManageInfo and LoginDevice to serializable Cached copies and back, field
 * by field, so a device list can be stored as a snapshot and restored. The withPrimary, without
 * and renamed helpers each return an edited copy of a snapshot and leave the receiver unchanged.
 * Every cached field has a default, so a stored snapshot that lacks a field still decodes, with
 * empty strings, false, 0 or an empty list.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.yy.myuko.shared.domain.device.model.DeviceManageInfo
import com.yy.myuko.shared.domain.device.model.LoginDevice
import kotlinx.serialization.Serializable

/**
 * Each device goes through LoginDevice.toCached below, and the three counts pass through
 * unchanged.
 */
internal fun DeviceManageInfo.toCached(): CachedDeviceManageInfo = CachedDeviceManageInfo(
    devices = devices.map { it.toCached() },
    onlineCount = onlineCount,
    maxDevices = maxDevices,
    maxConcurrent = maxConcurrent,
)

internal fun CachedDeviceManageInfo.toDomain(): DeviceManageInfo = DeviceManageInfo(
    devices = devices.map { it.toDomain() },
    onlineCount = onlineCount,
    maxDevices = maxDevices,
    maxConcurrent = maxConcurrent,
)

/**
 * All ten fields are copied one to one, so a field added to LoginDevice must also go into
 * CachedLoginDevice and both mappings, or the cache drops it.
 */
internal fun LoginDevice.toCached(): CachedLoginDevice = CachedLoginDevice(
    id = id,
    deviceId = deviceId,
    deviceName = deviceName,
    deviceModel = deviceModel,
    os = os,
    osVersion = osVersion,
    isPrimary = isPrimary,
    isCurrent = isCurrent,
    isOnline = isOnline,
    lastLogin = lastLogin,
)

/**
 * A snapshot decoded with missing fields yields empty strings, false flags and lastLogin 0 here.
 */
internal fun CachedLoginDevice.toDomain(): LoginDevice = LoginDevice(
    id = id,
    deviceId = deviceId,
    deviceName = deviceName,
    deviceModel = deviceModel,
    os = os,
    osVersion = osVersion,
    isPrimary = isPrimary,
    isCurrent = isCurrent,
    isOnline = isOnline,
    lastLogin = lastLogin,
)

/**
 * 将 [deviceId] 对应的设备标记为主设备，其余设备一律取消主设备标记。
 */
internal fun CachedDeviceManageInfo.withPrimary(deviceId: String): CachedDeviceManageInfo =
    copy(
        devices = devices.map { device ->
            device.copy(isPrimary = device.deviceId == deviceId)
        },
    )

/**
 * 从缓存列表中移除 `id` 与 [id] 相同的设备行。
 */
internal fun CachedDeviceManageInfo.without(id: String): CachedDeviceManageInfo =
    copy(
        devices = devices.filter { it.id != id },
    )

/**
 * 列表行重命名：按 [deviceId] 匹配设备行并替换其名称。
 */
internal fun CachedDeviceManageInfo.renamed(
    deviceId: String,
    newName: String,
): CachedDeviceManageInfo = copy(
    devices = devices.map {
        // Matching is on deviceId, as in withPrimary, not on id as in without; every row with that
        // deviceId is renamed, and an unknown deviceId leaves the list as it was.
        if (it.deviceId == deviceId) it.copy(deviceName = newName) else it
    },
)

/** 设备管理列表的缓存快照（落盘形态）。 */
@Serializable
internal data class CachedDeviceManageInfo(
    val devices: List<CachedLoginDevice> = emptyList(),
    val onlineCount: Int = 0,
    val maxDevices: Int = 0,
    val maxConcurrent: Int = 0,
)

/** 缓存快照中的一台登录设备。 */
@Serializable
internal data class CachedLoginDevice(
    val id: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val deviceModel: String = "",
    val os: String = "",
    val osVersion: String = "",
    val isPrimary: Boolean = false,
    val isCurrent: Boolean = false,
    val isOnline: Boolean = false,
    val lastLogin: Long = 0,
)
