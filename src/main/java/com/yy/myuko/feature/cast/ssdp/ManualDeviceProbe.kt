/*
 * Runs one discovery pass seeded with the typed address as a known location. It keeps the first
 * emitted device whose locationUrl equals that address.
 */
package com.yy.myuko.feature.cast.ssdp

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

/** What probing an address typed by the user found. */
sealed interface ManualProbeResult {
    data class Found(val device: DeviceInfo) : ManualProbeResult

    data object NotFound : ManualProbeResult
}

/**
 * 手动输入地址探测设备：把地址当作设备描述地址（无 scheme 时补 http://）交给发现流程先行探测，
 * [timeoutMillis] 内解析出设备即为 Found，否则 NotFound。
 */
suspend fun probeManualDevice(address: String, timeoutMillis: Long = 5_000L): ManualProbeResult {
    val trimmed = address.trim()
    if (trimmed.isEmpty()) return ManualProbeResult.NotFound
    val location = if ("://" in trimmed) trimmed else "http://$trimmed"
    // On timeout this yields null, so a silent device ends as NotFound rather than an exception.
    val device = withTimeoutOrNull(timeoutMillis) {
        discoverDevices(knownLocations = listOf(KnownDeviceLocation(usn = location, location = location)))
            .firstOrNull { it.locationUrl == location }
    }
    return device?.let { ManualProbeResult.Found(it) } ?: ManualProbeResult.NotFound
}
