package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.upnp.UpnpActionObserver
import io.ktor.http.Url

/**
 * Remembers the most recent failed UPnP action outcome per device host, as reported
 * through [UpnpActionObserver], so it can be looked up after a connect attempt fails.
 */
object CastUpnpFailureRecorder {

    private val lock = Any()
    private val lastFailure = HashMap<String, UpnpActionFailure>()

    private const val MAX_SIZE = 16

    private fun hostOf(info: DeviceInfo): String? =
        runCatching { Url(info.locationUrl).host }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Clear this host's latched failure at the start of a connect attempt. No-op on a blank host. */
    fun begin(device: DeviceInfo) {
        hostOf(device)?.let { host -> synchronized(lock) { lastFailure.remove(host) } }
    }

    fun install() {
        // An already installed listener is left in place, so repeated calls never replace it.
        if (UpnpActionObserver.listener != null) return
        UpnpActionObserver.listener = { action, host, result -> record(action, host, result) }
    }

    /** The last latched failure for this device's host, or null if none recorded. No-op on a blank host. */
    fun lastFailure(device: DeviceInfo): UpnpActionFailure? =
        hostOf(device)?.let { host -> synchronized(lock) { lastFailure[host] } }

    fun record(action: String, host: String, result: String) {
        // Only results for which CastConnectDiag.upnpValue is non-null are recorded as failures.
        CastConnectDiag.upnpValue(result) ?: return
        synchronized(lock) {
            // Caps the map at 16 hosts by clearing every entry when a new host arrives at the
            // limit; updating a known host never clears.
            if (lastFailure.size >= MAX_SIZE && !lastFailure.containsKey(host)) lastFailure.clear()
            lastFailure[host] = UpnpActionFailure(action, result)
        }
    }
}
