package com.yy.myuko.api.heartbeat

/**
 * 心跳设备字段。由调用方转换后传入；拆成独立值类型，
 * 让心跳模块不必依赖宿主 device 模型。
 */
data class HeartbeatDeviceInfo(
    val deviceName: String,
    val deviceModel: String,
    val os: String,
    val osVersion: String,
    val appVersion: String,
)
