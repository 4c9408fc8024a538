package com.yy.myuko.feature.deviceinfo

import android.content.Context

/** Device, app and network facts the API headers, heartbeat and reports read. */
interface DeviceProvider {
    val platform: String
    val hotplugVersion: String
    val appSignatureCertDer: String
    val appSignatureSha256: String
    val appVersion: String
    val appVersionCode: Long
    val deviceId: String
    val deviceModel: String
    val deviceName: String
    val deviceType: Int
    val language: String
    val networkType: String
    val os: String
    val osVersion: String
    val packageName: String
    val screenHeight: Int
    val screenWidth: Int
    val timeZone: String

    /** Resolves (and persists on first use) the device id. */
    suspend fun awaitDeviceId(): String

    fun networkCarrierSnapshot(carrierFreshness: Boolean): NetworkCarrierSnapshot
}

fun createDeviceProvider(context: Context, hotplugVersion: String): DeviceProvider =
    AndroidDeviceProvider(context, hotplugVersion)
