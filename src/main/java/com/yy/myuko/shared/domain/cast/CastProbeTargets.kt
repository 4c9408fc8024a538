/*
 * Picks the remembered devices used within the last seven days that have a non-blank description
 * address, newest first, as addresses to probe before a search.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.KnownDeviceLocation

/**
 * 记住的设备中带描述地址、且 7 天内用过的，按最近使用排在前面，作为搜索时先行探测的地址。
 * 更早的地址多半已随路由器分配变了，不再探测。
 */
fun castProbeTargets(devices: List<RememberedCastDevice>, nowMillis: Long): List<KnownDeviceLocation> =
    devices
        .filter { nowMillis - it.lastUsedAtMillis <= PROBE_TARGET_MAX_AGE_MILLIS }
        .sortedByDescending { it.lastUsedAtMillis }
        .mapNotNull { device ->
            device.location?.takeIf { it.isNotBlank() }?.let { KnownDeviceLocation(usn = device.id, location = it) }
        }

/**
 * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000; a device used exactly this long
 * ago is still kept.
 */
private const val PROBE_TARGET_MAX_AGE_MILLIS = 7L * 24L * 3600L * 1000L
