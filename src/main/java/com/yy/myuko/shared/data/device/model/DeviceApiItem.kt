package com.yy.myuko.shared.data.device.model

import kotlinx.serialization.Serializable

/** 登录设备列表中的一项；isPrimary 为 1 表示主设备。缺字段时取默认值。 */
@Serializable
data class DeviceApiItem(
    val id: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val deviceModel: String = "",
    val os: String = "",
    val osVersion: String = "",
    val isPrimary: Int = 0,
    val isCurrent: Boolean = false,
    val isOnline: Boolean = false,
    val lastLogin: Long = 0,
)
