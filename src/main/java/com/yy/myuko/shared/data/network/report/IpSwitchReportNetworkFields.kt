/*
 * Builds the network fields for anomaly reports from a device carrier snapshot taken fresh on each
 * call.
 */
package com.yy.myuko.shared.data.network.report

import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.app.local.AppSettings

/**
 * 上报携带的网络字段：net 为当下网络类型（蜂窝时为制式），蜂窝下另有 carrier（SIM 运营商，缺则取网络运营商）。
 * 每次 [collect] 现读，不缓存。
 */
class IpSwitchReportNetworkFields(
    private val deviceProvider: DeviceProvider,
    appSettings: AppSettings,
) {
    fun collect(): Map<String, String> {
        // If the snapshot read throws or returns null, the result is an empty map, so no net key
        // is sent.
        val snapshot = runCatching { deviceProvider.networkCarrierSnapshot(carrierFreshness = true) }.getOrNull()
            ?: return emptyMap()
        val carrier = snapshot.simOperator ?: snapshot.networkOperator
        return buildMap {
            put("net", snapshot.net)
            if (carrier != null) put("carrier", carrier)
        }
    }
}
